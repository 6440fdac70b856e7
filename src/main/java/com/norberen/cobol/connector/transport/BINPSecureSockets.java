package com.norberen.cobol.connector.transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Class to create a secure socket.  A secure socket is created in a very
 * SUN Java release dependent way: on Java 1.3 the com.sun.net.ssl provider is
 * registered and used, otherwise the javax.net.ssl classes are used.
 */
public class BINPSecureSockets extends Throwable {

    private static boolean useComSunSSL = false;
    private static String defaultKeystore = null;
    private static char[] defaultKeystorePassword = null;
    private static final String ALGORITHM = "Sunx509";

    static {
        if (System.getProperty("java.version").startsWith("1.3")) {
            try {
                Security.addProvider((Provider) Class
                        .forName("com.sun.net.ssl.internal.ssl.Provider")
                        .newInstance());
                useComSunSSL = true;
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            } catch (ClassNotFoundException e) {
            }
        }
        cachedSocketFactories = new HashMap();
    }

    /**
     * Sets the default keystore and password.
     * @param defaultKeystore
     * @param defaultKeystorePassword
     */
    public static void setDefaultKeyStoreProperties(String defaultKeystore,
                                                    char[] defaultKeystorePassword) {
        BINPSecureSockets.defaultKeystore = defaultKeystore;
        BINPSecureSockets.defaultKeystorePassword = defaultKeystorePassword;
    }

    /**
     * Cached/preconfigured SSLSocketFactories, keyed by keystore file and password.
     */
    private static transient Map cachedSocketFactories;

    private static SocketFactory getCachedSSLSocketFactory(String packagePrefix, File keyStoreFile ,char[] keyStorePassword)
                                                throws Exception {
        String key = null;
        SocketFactory socketFactory = null;

        if (keyStoreFile != null) {
            key = keyStoreFile.toString() + '@' + new String(keyStorePassword);
            socketFactory = (SocketFactory) cachedSocketFactories.get(key);
        }

        if (socketFactory == null) {
            socketFactory = getSSLSocketFactory(packagePrefix,keyStoreFile,keyStorePassword);
            cachedSocketFactories.put(key, socketFactory);
        }
        return socketFactory;
    }

    /**
     * Creates a Secure SSL Socket
     * @param packagePrefix Package prefix of the SSL classes to use
     * @param keyStoreFile  The keystore file (null=use default socket factory)
     * @param keyStorePassword Password to the keystore
     * @param host  Server hostname/address to connect to
     * @param port  Server port to connect to
     * @return  A SSL socket interface
     */
    synchronized static SSLSocket getSSLSocket(String packagePrefix, File keyStoreFile,
                                               char[] keyStorePassword, String host,
                                               int port)
            throws Exception {
        SocketFactory socketFactory = null;
        try {
            socketFactory = getCachedSSLSocketFactory(packagePrefix,keyStoreFile,keyStorePassword);
            return (SSLSocket) socketFactory.createSocket(host,port);
        } catch (IOException ioException) {
           throw ioException;
        }
    }

    /**
     * Generates a SSL Socket factory based on the password/keystore options specified.
     * @param packagePrefix Either com.sun or javax
     * @param keyStoreFile     The keystore file (null=use default)
     * @param keyStorePassword Password to the keystore
     * @return  A SSL socket factory
      */
    synchronized static SocketFactory getSSLSocketFactory(
            String packagePrefix,
            File keyStoreFile,
            char[] keyStorePassword)
            throws Exception {

        /* Local references to our classes */
        Class keyManagerFactoryCls = null;
        Class sslContextCls = null;
        Class trustManagerFactoryCls = null;

        /* Reflected methods we want to use */
        Method getInstance = null;
        Method init = null;
        Method getKeyManagers = null;
        Method getTrustManagers = null;
        Method getSocketFactory = null;

        /* Instantiate the SSLContext and the TrustManager/KeyManagers managers */
        Object keyManagerFactory = null;
        Object trustManagerFactory = null;
        Object sslContext = null;

        char[] null_char = "".toCharArray();

        if (keyStoreFile == null)
            return SSLSocketFactory.getDefault();

        keyManagerFactoryCls = Class.forName(packagePrefix +"KeyManagerFactory");
        getInstance = keyManagerFactoryCls.getMethod("getInstance", new Class[]{String.class});
        keyManagerFactory = getInstance.invoke(null,new Object[]{ALGORITHM});

        KeyStore keyStore = KeyStore.getInstance("JKS");

        if (keyStoreFile != null) {
            keyStore.load(new FileInputStream(keyStoreFile), keyStorePassword);
        } else {
            keyStore.load(null, null);
        }

        init = keyManagerFactoryCls.getMethod("init", new Class[]{keyStore.getClass(),null_char.getClass()});
        init.invoke(keyManagerFactory,new Object[]{keyStore, keyStorePassword});

        /* Instantiate the TrustManagerFactory Class and Methods */
        trustManagerFactoryCls = Class.forName(packagePrefix +  "TrustManagerFactory");
        getInstance = trustManagerFactoryCls.getMethod("getInstance", new Class[]{String.class});
        init = trustManagerFactoryCls.getMethod("init", new Class[]{keyStore.getClass()});
        trustManagerFactory = getInstance.invoke(null, new Object[]{ALGORITHM});
        init.invoke(trustManagerFactory, new Object[]{keyStore});

        /* Instantiate the SSLContext objects and Methods */
        sslContextCls = Class.forName(packagePrefix + "SSLContext");
        getInstance = sslContextCls.getMethod("getInstance", new Class[]{String.class});
        sslContext = getInstance.invoke(null, new Object[]{ "TLS"});

        getKeyManagers = keyManagerFactory.getClass().getMethod("getKeyManagers", BINPUtils.CLASS_NULL);
        Object keyManagers = getKeyManagers.invoke(keyManagerFactory, BINPUtils.OBJECT_NULL);
        getTrustManagers = trustManagerFactoryCls.getMethod("getTrustManagers", BINPUtils.CLASS_NULL);
        Object trustManagers = getTrustManagers.invoke(trustManagerFactory, BINPUtils.OBJECT_NULL);

        init = sslContextCls.getMethod("init", new Class[] {keyManagers.getClass(), trustManagers.getClass(), SecureRandom.class});
        init.invoke(sslContext, new Object[]{keyManagers, trustManagers, null});

        /* Get the SocketFactory from the SSLContext */
        getSocketFactory = sslContextCls.getMethod("getSocketFactory",BINPUtils.CLASS_NULL);
        return (SocketFactory) getSocketFactory.invoke(sslContext, BINPUtils.OBJECT_NULL);
    }

    public static SSLSocket CreateSecureSocket(String host,int port,String passedKeystore,String passedPassword)
             throws IOException {
        SSLSocket sslSocket = null;
        File keyStoreFile = null;
        char[] cPasswd = null;

        /* determine the keystore file name and keystore password */
        if (passedKeystore != null) {
            keyStoreFile = new File(passedKeystore);
        } else if (defaultKeystore != null ) {
            keyStoreFile = new File(defaultKeystore);
        }


        if (passedPassword != null) {
            cPasswd = passedPassword.toCharArray();
        } else {
            cPasswd = defaultKeystorePassword;
        }

        try {
            if (useComSunSSL) {
                sslSocket = getSSLSocket("com.sun.net.ssl.",keyStoreFile,cPasswd,host,port);
            } else {
                sslSocket = getSSLSocket("javax.net.ssl.",keyStoreFile,cPasswd,host,port);
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        }

        if (sslSocket != null) {
            // the server's certificate must name the host that was asked for
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            sslSocket.startHandshake();
        }
        return sslSocket;
    }
}
