/*
 * Builds an exception whose message is the missing program name followed by the localized
 * "not_found" text, and keeps the bare name for getProgramNotFound.
 */
package com.norberen.cobol;

import java.util.ResourceBundle;

public class CobolProgramNotFoundException extends CobolException 
{   private static final long serialVersionUID = 956131117817535095L;
    /**
     * Loaded once, when the class is initialized; a missing bundle makes that initialization fail.
     */
    static ResourceBundle res = ResourceBundle.getBundle("com.norberen.cobol.CobolResources");
    private String programNotFound;
    
    public CobolProgramNotFoundException(String pProgramNotFound) 
    {   super(pProgramNotFound + " " + res.getString("not_found"));
        programNotFound = pProgramNotFound;
    }

    public String getProgramNotFound()
    {   return programNotFound; 
    }
}
