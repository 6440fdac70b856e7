/*
 * Makes two calls through one EnterpriseServerBean on localhost. ECHO gets a string, an int array
 * and a by-value Integer, and the first two values read back are printed. ADD gets 40 and 2 by
 * value plus an output-only slot, and the sum found in that third slot is printed. The bean is
 * disposed after both calls.
 */
import com.norberen.cobol.RuntimeProperties;
import com.norberen.cobol.connector.EnterpriseServerBean;
import com.norberen.cobol.lang.ParameterList;

import java.util.Arrays;

/**
 * Calls the programs ECHO and ADD of the stand-in server on localhost
 * (port given as the first argument, 9003 by default) and prints what comes back.
 */
public class EchoAddExample
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9003;
        EnterpriseServerBean bean = new EnterpriseServerBean("localhost", port);

        ParameterList in = new ParameterList();
        in.add("Hello COBOL");
        in.add(new int[] { 1, 2, 3 });
        // Passed by value, so only slots 0 and 1 are read back and printed.
        in.add(new Integer(7), RuntimeProperties.BY_VALUE);
        ParameterList out = new ParameterList();
        int rc = bean.cobcall("ECHO", in, out);
        Object[] echoed = out.getArguments();
        System.out.println("ECHO returned " + rc + ": " + echoed[0] + ", " + Arrays.toString((int[]) echoed[1]));

        in = new ParameterList();
        in.add(new Integer(40), RuntimeProperties.BY_VALUE);
        in.add(new Integer(2), RuntimeProperties.BY_VALUE);
        in.add(new Integer(0), RuntimeProperties.OUTPUT_ONLY);
        out = new ParameterList();
        rc = bean.cobcall("ADD", in, out);
        System.out.println("ADD returned " + rc + ": 40 + 2 = " + out.getArguments()[2]);

        bean.dispose();
    }
}
