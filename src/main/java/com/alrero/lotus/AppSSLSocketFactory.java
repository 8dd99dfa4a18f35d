/*
 * Builds one TLS context from the caller's key and trust managers and passes every
 * SSLSocketFactory call straight to that context's factory, so the class adds no socket behaviour
 * of its own.
 */
package com.alrero.lotus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The application's HTTPS socket factory: a TLS context with the given key and trust managers
 * (null means the platform defaults), to which every call is handed on.
 */
public class AppSSLSocketFactory extends SSLSocketFactory
{
    /**
     * Set once in the constructor and never replaced, so every socket this wrapper hands out comes
     * from the same TLS context.
     */
    private final SSLSocketFactory factory;

    public AppSSLSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException
    {
        // getInstance throws NoSuchAlgorithmException when no provider offers "TLS"; it reaches
        // the caller unchanged.
        SSLContext context = SSLContext.getInstance("TLS");
        // The null random source makes the context use the platform's default SecureRandom.
        context.init(keyManagers, trustManagers, null);
        this.factory = context.getSocketFactory();
    }

    public String[] getDefaultCipherSuites()
    {
        return(factory.getDefaultCipherSuites());
    }

    public String[] getSupportedCipherSuites()
    {
        return(factory.getSupportedCipherSuites());
    }

    /**
     * The socket returned is unconnected; the caller connects it before any handshake.
     */
    public Socket createSocket() throws IOException
    {
        return(factory.createSocket());
    }

    /**
     * Layers TLS over the already connected socket s; with autoClose true, closing the TLS socket
     * also closes s.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        return(factory.createSocket(s, host, port, autoClose));
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        return(factory.createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return(factory.createSocket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return(factory.createSocket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return(factory.createSocket(address, port, localAddress, localPort));
    }
}
