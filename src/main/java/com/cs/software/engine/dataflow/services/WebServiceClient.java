package com.cs.software.engine.dataflow.services;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.engine.DataFlowServiceBase;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

/**
 * This web service client queries a HTTP rest web service.<br>
 * ===Init Parameters===<br>
 * REST - URL=optional, as can be a data object.<br>
 * HTTP Method - Can use get or post at this point. Default is GET.<br>
 * ===Message Parameters===<br>
 * PostRequest=Optional Json String which includes the data to send with the post. If not used, then the
 * {@PostRequestFields} will be pulled from the data object and converted to a json string.<br>
 * ===Default Parameters===<br>
 * Media Type=Optional. If not used, then defaults to application/json<br>
 */
public class WebServiceClient extends DataFlowServiceBase {
	
	/**
	 * Used when the REST URL parameter is missing or empty.
	 */
	private static final String REST_URI = "http://localhost:8080/ping";
	
	private static final long serialVersionUID = 1L;

	/**
	* Stores the REST URL which is called.
	*/
	private static final String PARAM_RESTURL = "REST URL";
	/**
	* The method used to call the web service.
	*/
	private static final String PARAM_HTTPMETHOD = "HTTP Method";
	/**
	* The media type used to call the web service.
	*/
	private static final String PARAM_MEDIATYPE = "Media Type";
	/**
	* Contain the values processed for the post request.
	*/
	private static final String PARAM_POSTREQUEST = "PostRequest";
	/**
	* Comma delimited list of fields which are converted to a json string and sent into the web service.
	*/
	private static final String PARAM_POSTREQUESTFIELDS = "PostRequestFields";
	
	/**
	* The REST URL to webservice.
	*/
	protected String restUrl;
	
	/**
	* The HTTP Method. Can use get or post at this point. Default is GET.
	*/
	protected String httpMethod;
	
	/**
	* The web service call media type.
	*/
	protected String mediaType;
		
	@Override
	public MessageIntf runService() {		
		MessageIntf msg = getMessage();
		try {
			// Set the URL
			setURL(msg);
			this.httpMethod = (String)msg.getParam(PARAM_HTTPMETHOD);
			if (httpMethod == null || httpMethod.isEmpty()) {
				// Only GET, in any case, does a GET request; any other value, such as "put", is
				// sent as a POST.
				httpMethod = "get";
			};
			this.mediaType = (String)msg.getParam(PARAM_MEDIATYPE);
			if (mediaType == null || mediaType.isEmpty()) {
				mediaType = "application/json";
			};
			Client client = ClientBuilder.newClient();
			WebTarget wt = client.target(restUrl);
			// The media type sets the Accept header here and the body's content type for POST.
			Invocation.Builder builder = wt.request(new String[] {mediaType});
			if (this.httpMethod.equalsIgnoreCase("GET")) {
			  // GET method
			  Object data = builder.get(String.class);
			  this.processWebServiceData(data, null, true);
			  msg.setErrorCode(0);
			} else {
				// POST method
				Object object = convertTemplate(msg, PARAM_POSTREQUEST, PARAM_POSTREQUESTFIELDS);
				// Send the data object in the body of the post, and the response object is returned to the {Response} object.
			  Response response = builder.post(Entity.entity(object, mediaType));
				if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
				  this.processWebServiceData(null, response, true);
				  msg.setErrorCode(0);
				} else {
					this.processWebServiceData(null, response, false);
					msg.setErrorMessage("Failed Web Service Call:");
					msg.setErrorCode(1);
				};
			};
		} catch (Exception e) {
			e.printStackTrace();
			msg.setErrorMessage(e.getMessage());
			msg.setErrorCode(1);			
		}		
		return msg;
	}
	
	/**
	 * Set the URL. If null, will set to REST_URI static variable. Can be overriden as needed.
	 * @param aMsg
	 */
	public void setURL(MessageIntf aMsg) {
		this.restUrl = (String)aMsg.getParam(PARAM_RESTURL);
		if (this.restUrl == null || this.restUrl.isEmpty()) {
			this.restUrl = REST_URI;
		};
	}
		
	/**
	 * Processes the data.
	 * @param aData
	 * @param aResponse
	 * @param aPassFlag
	 */
	public void processWebServiceData(Object aData, Response aResponse, boolean aPassFlag) throws Exception {
		System.out.println("Passed: " + aPassFlag);
		if (aData != null) {
		  System.out.println(aData);
		} else {
			System.out.println(aResponse.getEntity());
			System.out.println(aResponse.readEntity(String.class));
		};
	}

	@Override
	public ServicesIntf cloneService() throws Exception {
		return null;
	}
	
}
