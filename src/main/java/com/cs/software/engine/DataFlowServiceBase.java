package com.cs.software.engine;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the data-flow services: init stores the message that runService works on, and the pre,
 * post and shutdown hooks do nothing.
 */
public abstract class DataFlowServiceBase implements ServicesIntf, Serializable
{
    private static final long serialVersionUID = 1L;

    private MessageIntf message;

    public void init(MessageIntf anInitMsg, ServicesIntf aService, MessageIntf aMsg) throws Exception
    {
        // Only aMsg is kept; anInitMsg and aService are not used here.
        message = aMsg;
    }

    public MessageIntf getMessage()
    {
        return message;
    }

    public void runServicePre() throws Exception
    {
    }

    public void runServicePost() throws Exception
    {
    }

    public void shutdown()
    {
    }

    /**
     * Returns the parameter aParamName when it is set; otherwise a JSON object of the message
     * parameters named in the comma delimited list held by aFieldsParamName.
     */
    public Object convertTemplate(MessageIntf aMsg, String aParamName, String aFieldsParamName) throws Exception
    {
        Object value = aMsg.getParam(aParamName);
        // An empty string counts as unset, so the JSON is built instead.
        if (value != null && !value.toString().isEmpty())
            return value;
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        // A fields parameter that is not a String throws ClassCastException.
        String fields = (String) aMsg.getParam(aFieldsParamName);
        if (fields != null) {
            // Names are trimmed and empty ones skipped, so " a, ,b" gives keys a and b in that
            // order; an unset parameter comes out as null, e.g. {"a":"1","b":null}.
            for (String field : fields.split(",")) {
                field = field.trim();
                if (!field.isEmpty())
                    data.put(field, aMsg.getParam(field));
            }
        }
        // With no fields parameter the result is "{}".
        return new ObjectMapper().writeValueAsString(data);
    }
}
