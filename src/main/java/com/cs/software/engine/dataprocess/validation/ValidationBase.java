/*
 * Default validator for subclasses to build on. init keeps the configuration and engine in
 * protected fields so a subclass check can read other field values. doValidation rejects every
 * value, shutdown does nothing, and getDefError reports one fixed code.
 */
package com.cs.software.engine.dataprocess.validation;

import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.dataprocess.ValidationIntf;

public class ValidationBase implements ValidationIntf {

    /**
     * getDefError returns this code. A subclass needs its own getDefError override to report a
     * different one, because a private constant is not visible to it.
     */
    private static final int DEF_ERROR_CODE = -2838;

    protected DataProcessEngine dataProcessEngine;
    protected DataProcessConfigIntf dataProcessConfigIntf;
    
    /* (non-Javadoc)
     * @see com.cs.software.engine.dataprocess.ValidationIntf#init(com.cs.software.engine.dataprocess.DataProcessConfigIntf, com.cs.software.engine.dataprocess.DataProcessEngine)
     */
    @Override
    public void init(
            DataProcessConfigIntf aConfig, 
            DataProcessEngine anEngine)
        throws Exception {
        
        this.dataProcessConfigIntf = aConfig;
        this.dataProcessEngine = anEngine;
        
    }
    

    /* (non-Javadoc)
     * @see com.cs.software.engine.dataprocess.ValidationIntf#doValidation(java.lang.String, com.cs.software.engine.dataprocess.DataProcessField, java.lang.String)
     */
    @Override
    public boolean doValidation (
            String aValue, 
            DataProcessField aField, 
            String aParms)
        throws Exception {

        // With no check defined, the base answer is "invalid", so a subclass must override this
        // before any value can pass.
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.cs.software.engine.dataprocess.ValidationIntf#shutdown()
     */
    @Override
    public void shutdown() throws Exception{}


	@Override
	public int getDefError() { return DEF_ERROR_CODE; }
}
