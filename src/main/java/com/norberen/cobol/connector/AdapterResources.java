package com.norberen.cobol.connector;

import java.util.ResourceBundle;

/**
 * Gives the localised texts of the connector.
 */
public class AdapterResources
{
    static ResourceBundle res = ResourceBundle.getBundle("com.norberen.cobol.connector.AdapterMessages");

    public static String getString(String key)
    {
        return res.getString(key);
    }
}
