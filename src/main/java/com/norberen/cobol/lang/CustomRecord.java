package com.norberen.cobol.lang;

/**
 *  A CustomRecord is a Java wrapper for COBOL data structures, given as a list of parameters.
 */
public interface CustomRecord
{
    /**
     * Returns the internal parameters.
     * @return the internal parameters
     */
  Object[] getParameters();

    /**
     * Set the Java parameters.
     * @param parameters the parameters
     */
  void setParameters( Object[] parameters );
    
}
