package com.norberen.cobol.connector;

import com.norberen.cobol.CobolException;
import com.norberen.cobol.RuntimeProperties;
import com.norberen.cobol.connector.transport.BINPApplicationGeneratedException;
import com.norberen.cobol.lang.CustomRecord;
import com.norberen.cobol.lang.ParameterList;
import com.norberen.cobol.lang.Pointer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * EnterpriseServerBeanHelper is a utility class which allows Java to call an Enterprise Server program.
 */
public class EnterpriseServerBeanHelper 
{
    private String functionName;
    private int returnCode;
    private int argumentCount;
    private Vector arguments = new Vector();
    private Vector usages = new Vector();
    private EnterpriseServerBean bean;
    private static String ES_ERROR_CLASS_APP_GENERATED = "ERRAPPRETCODE";


    /**
     * Creates a new EnterpriseServerBeanHelper
     */
    public EnterpriseServerBeanHelper()
    {
        argumentCount = 0;
    }

    /**
     * Set the name of the Cobol program to run.
     * 
     * @param functionName the program name
     */
    public void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }

    /**
     *  Set the return code.
     * 
     * @param returnCode the Cobol program return code
     */
    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }

    /**
     * set the bean that is being used 
     * 
     * @param bean - the reference to the Enterprise Server bean.
     */
    public void setEnterpriseServerBean(EnterpriseServerBean bean) {
        this.bean = bean;
    }
    
    /**
     * Get the return code from the Cobol program.
     * 
     * @return int the return code
     */
    public int getReturnCode()
    {
        return returnCode;
    }

    /**
     * Set the value at the given index.
     * <p>
     * Indexes can be set in any order in the helper since values are looked
     * up by index. Caution: Setting the same index twice will produce unexpected
     * results
     * </p>
     * 
     * @param index  
     *            The value of the index
     * @param value  
     *            The value to associate with the index. It can be of any type.
     */
    public void setArgument(int index, Object value)
    {
        if(index < 0)
            return;
        ArrayList argument = new ArrayList();
        argument.add(new Integer(index));
        argument.add(value);
        arguments.add(argument);
        /*
         * default usage whenever a value is specified is BY_REFERENCE ie 1
         */
        ArrayList usage = new ArrayList();
        usage.add(new Integer(index));
        usage.add(new Integer(RuntimeProperties.BY_REFERENCE));
        usages.add(usage);
        argumentCount ++;
    }

    /**
     * Set the value at the given index.
     * <p>
     * Indexes can be set in any order in the helper since values are looked
     * up by index. Caution: Setting the same index twice will produce unexpected
     * results
     * </p>
     * 
     * @param index  
     *            The value of the index
     * @param value  
     *            The value to associate with the index. It can be of any type.
     * @param usage  
     *            The usage attribute. </br> Possible values are
     *            <li>0 (BY_VALUE) </li>
     *            <li>1 (BY_REFERENCE)</li>
     *            <li>2 (BY_CONTENT)</li>
     *            <li>3 (OUTPUT_ONLY)</li>
     */
    public void setArgument(int index, Object value, int usage)
    {
        if(index < 0)
            return;
        ArrayList argument = new ArrayList();
        argument.add(new Integer(index));
        argument.add(value);
        arguments.add(argument);
        ArrayList localUsage = new ArrayList();
        localUsage.add(new Integer(index));
        localUsage.add(new Integer(usage));
        usages.add(localUsage);
        argumentCount ++;
    }

    /**
     * Set the value at the given index.
     * <p>
     * Indexes can be set in any order in the helper since values are looked
     * up by index. Caution: Setting the same index twice will produce unexpected
     * results
     * </p>
     * 
     * @param index  
     *            The value of the index
     * @param usage  
     *            The usage attribute. </br> Possible values are
     *            <li>0 (BY_VALUE) </li>
     *            <li>1 (BY_REFERENCE)</li>
     *            <li>2 (BY_CONTENT)</li>
     *            <li>3 (OUTPUT_ONLY)</li>
     */
    public void setArgument(int index, int usage)
    {
        if(index < 0)
            return;
        ArrayList argument = new ArrayList();
        argument.add(new Integer(index));
        argument.add(null);
        arguments.add(argument);
        ArrayList localUsage = new ArrayList();
        localUsage.add(new Integer(index));
        localUsage.add(new Integer(usage));
        usages.add(localUsage);
        argumentCount ++;
    }

    /**
     * Get the value at the given index.
     * 
     * @param index  
     *            The index ordinal for which the value is fetched
     * @return arg Returns the value at the given index. If no value is found,
     *            returns null.
     */
    public Object getArgument(int index)
    {
        Object arg = null;
        Enumeration aList = arguments.elements();
        while(aList.hasMoreElements())
        {
            ArrayList a = (ArrayList)aList.nextElement();
            if(((Integer)(a.get(0))).intValue() == index)
            {   arg = a.get(1);
                break;
            }
        }
        return arg;
    }

    /**
     * Get the usage attribute for the given index
     * 
     * @param index  
     *            The index ordinal for which the value is fetched
     * @return int The usage associated with the index. If no usage is found it
     *         returns -1.
     *         <p>
     *         Possible return values are
     *         </p>
     *         <li>0 (BY_VALUE) </li>
     *         <li>1 (BY_REFERENCE)</li>
     *         <li>2 (BY_CONTENT)</li>
     *         <li>3 (OUTPUT_ONLY)</li>
     */
    public int getUsage(int index)
    {
        int retUse = -1;
        Enumeration aList = usages.elements();
        while(aList.hasMoreElements())
        {
            ArrayList u = (ArrayList)aList.nextElement();
            if(((Integer)(u.get(0))).intValue() == index)
            {   retUse = ((Integer)(u.get(1))).intValue();
                break;
            }
        }
        return retUse;
    }

    /**
     * Get the number of arguments set in the helper. Useful for checking the
     * value of the last index.
     * 
     * @return int The number of arguments in the helper.
     */
    public int getArgumentCount()
    {
        return argumentCount;
    }

    /**
     * Set the number of arguments in the helper.
     * <p>
     * In some cases, the user may want the last set variable to be treated as a
     * variadic argument, and may not want to actually pass it to the Cobol
     * program. In such cases, the user may set the number of arguments to one
     * less than what is actually set in the helper. This will indicate to the
     * helper that the index is to be ignored at the time of generating the
     * Record.
     * </p>
     * 
     * @param argumentCount
     *            The number of arguments to actually create the Record with.
     */
    public void setArgumentCount(int argumentCount)
    {
        this.argumentCount = argumentCount;
    }

    /**
     * prepare the input record from the input values
     * 
     * @param input  
     *            The input values to be copied into the Cobol program input parameters
     * @throws CobolException
     * @return ParameterList
     * @exception CobolException  
     *           illegal input record.
     */
    ParameterList prepareForCobCall(Object input) throws CobolException
    {
        int inputRecordCounter = 0;
        // create CustomRecords using the objects set in arguments as input parms
        ParameterList inputp = new ParameterList();
        
        for(int i = 0; i < getArgumentCount(); i ++)
        {
            Object obj = getArgument(i);
            int usage = getUsage(i);
            if(usage == RuntimeProperties.OUTPUT_ONLY)
            {
                inputp.add(obj,usage);
            }
            else
            {
                if(input instanceof java.util.Vector)
                {
                    Object inputRecord = ((Vector)input).get(inputRecordCounter);
                    if(inputRecord == null)
                        throw new CobolException(AdapterResources.getString("cobolInteraction.invalidInputRecord"));
                    inputp.add(inputRecord,usage);
                    inputRecordCounter ++;
                }
                else if(input instanceof CustomRecord)
                {
                    inputp.add(input, usage);
                }
                else if(input != null)
                {
                    throw new CobolException(AdapterResources.getString("cobolInteraction.invalidInputRecord"));
                }
            }
        }

        return inputp;
    }

    /**
     * update the output record from the results of the call
     * 
     * @param output
     *            the parameter list
     * @param record
     *            the output values
     * @throws CobolException
     */
    protected void prepareFromCobCall(ParameterList output, Object record) throws CobolException
    {
        //get the returns
        int outputRecordCounter = 0;
        int rsize = 0;
        Object [] targs = output.getArguments();
        rsize = targs.length;
        for(int i = 0; i < rsize; i ++)
        {

            if(targs[i] != null)
            {
                if(record instanceof java.util.Vector)
                {
                    Vector res = (Vector)record;
                    if(targs[i] instanceof Integer)
                        res.add(targs[i]);
                    if(targs[i] instanceof Long)
                        res.add(targs[i]);
                    if(targs[i] instanceof Short)
                        res.add(targs[i]);
                    if(targs[i] instanceof Float)
                        res.add(targs[i]);
                    if(targs[i] instanceof Double)
                        res.add(targs[i]);
                    if(targs[i] instanceof BigInteger)
                        res.add(targs[i]);
                    if(targs[i] instanceof BigDecimal)
                        res.add(targs[i]);
                    if(targs[i] instanceof Byte)
                        res.add(targs[i]);
                    if(targs[i] instanceof String)
                        res.add(targs[i]);
                    if(targs[i] instanceof Pointer)
                        res.add(targs[i]);
                    if(targs[i] instanceof Pointer[])
                        res.add(targs[i]);
                    if(targs[i] instanceof CustomRecord)
                        res.add(targs[i]);
                    if(targs[i] instanceof int[])
                        res.add(targs[i]);
                    if(targs[i] instanceof short[])
                        res.add(targs[i]);
                    if(targs[i] instanceof long[])
                        res.add(targs[i]);
                    if(targs[i] instanceof float[])
                        res.add(targs[i]);
                    if(targs[i] instanceof double[])
                        res.add(targs[i]);
                    if(targs[i] instanceof byte[])
                        res.add(targs[i]);
                    if(targs[i] instanceof byte[][])
                        res.add(targs[i]);
                    if(targs[i] instanceof BigDecimal[])
                        res.add(targs[i]);
                    if(targs[i] instanceof BigInteger[])
                        res.add(targs[i]);
                    if(targs[i] instanceof String[])
                        res.add(targs[i]);
                    if(targs[i] instanceof CustomRecord[])
                        res.add(targs[i]);
                }
                //result is a custom record
                if(record instanceof CustomRecord)
                {
                    CustomRecord outputRecord = (CustomRecord)targs[i];
                    ((CustomRecord)record).setParameters(outputRecord.getParameters());
                }
            }
        }
    }

    /**
     * Execute a program on Enterprise Server.
     * <p>
     * Builds a request based on the helper property.
     * </p>
     * 
     * @param inputRecord
     *            The record to provide input parameters.
     * @param outputRecord
     *            The record to provide output parameters.
     * @exception CobolException
     *                 If an exception occurs during the call.
     * @return false if outputRecord is null, otherwise true
     */
    public boolean execute(Vector inputRecord, Vector outputRecord) throws CobolException
    {
        try
        {   setReturnCode(exec(functionName,inputRecord,outputRecord));
            if(outputRecord == null)
                return false;
            return true;
        }
        catch(BINPApplicationGeneratedException aex)
        {
        	if (aex.getErrorClass().compareTo(ES_ERROR_CLASS_APP_GENERATED) == 0) 
        	{	
        		returnCode = aex.getErrorCode();
            }
            throw new CobolException(aex.getMessage());
        }
    }

    int exec(String program,Vector inputRecord,Vector outputRecord) throws CobolException
    {
        try
        {   
        	ParameterList parmlist = prepareForCobCall(inputRecord);

            ParameterList outputp = new ParameterList();

            if(bean == null)
            	throw new CobolException("Bean not set");
            
            int cc = bean.cobcall(program, parmlist, outputp);

            prepareFromCobCall(outputp,outputRecord);
            
            return cc;
        }
        catch(BINPApplicationGeneratedException aex)
        {
            if (aex.getErrorClass().compareTo(ES_ERROR_CLASS_APP_GENERATED) == 0) 
        	{	returnCode = aex.getErrorCode();
        	}
        	throw new CobolException(aex.getMessage());
        }
        catch(Exception e)
        {   throw new CobolException(e.getMessage());
        }
    }
}
