package com.norberen.cobol.lang;

import com.norberen.cobol.RuntimeProperties;

import java.util.Vector;

/**
 * An ordered list of the parameters of a COBOL call, each with its usage
 * (by value, by reference, by content or output only).
 */
public class ParameterList
{
    private Vector arguments = new Vector();
    private Vector usages = new Vector();

    /**
     * Adds a parameter passed by reference.
     * @param argument the parameter
     */
    public void add(Object argument)
    {
        add(argument, RuntimeProperties.BY_REFERENCE);
    }

    /**
     * Adds a parameter with the given usage.
     * @param argument the parameter
     * @param usage one of the RuntimeProperties BY_VALUE, BY_REFERENCE, BY_CONTENT, OUTPUT_ONLY
     */
    public void add(Object argument, int usage)
    {
        arguments.add(argument);
        usages.add(new Integer(usage));
    }

    /**
     * @return the parameters in the order they were added
     */
    public Object[] getArguments()
    {
        return arguments.toArray();
    }

    /**
     * @return the usage of each parameter, in the order they were added
     */
    public int[] getUsageDescrption()
    {
        int[] desc = new int[usages.size()];
        for (int i = 0; i < desc.length; i++)
        {
            desc[i] = ((Integer) usages.get(i)).intValue();
        }
        return desc;
    }
}
