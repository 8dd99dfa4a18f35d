/*
 * Sends one form POST to a collection server and returns the response stream. The server is
 * accepted by certificate pin rather than by a CA chain or host name. openStream reads the pin
 * first, so a missing or malformed property fails before any connection opens. It then encodes the
 * params, opens a direct or proxied connection, installs a TLS context whose sole trust manager
 * hashes the server certificate and compares it to the pin, writes the body and returns the input
 * stream.
 */
package com.alrero.lotus;

import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Posts a form over HTTPS, through the proxy when one is set, trusting only the server certificate
 * whose SHA-256 equals the pin in the system property cbs.survey.pin (hex, colons allowed, or Base64).
 */
public final class ProxyAwareCertPinnedFetcher
{
    /**
     * Posts the form-encoded params to https://host:port/path and returns the response body.
     * @throws IOException when the connection is refused, the certificate is not the pinned one or
     * the server answers an error.
     */
    public static InputStream openStream(ProxySettings ps, String host, String port, String path, HashMap params)
        throws IOException
    {
        final byte[] pin = readPin();
        StringBuffer form = new StringBuffer();
        // Keys and values are cast to String, so any other type throws ClassCastException. The
        // pair order follows HashMap iteration, which is unspecified. URLEncoder turns a space
        // into '+', so {"a": "x y"} gives "a=x+y".
        for (Iterator it = params.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            if (form.length() > 0)
            {
                form.append('&');
            }
            form.append(URLEncoder.encode((String) e.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
        }

        // A non-numeric port throws NumberFormatException rather than IOException.
        URL url = new URL("https", host, Integer.parseInt(port), path);
        HttpsURLConnection conn;
        // A proxy counts as set only with a non-empty host. Proxy.NO_PROXY also bypasses any
        // JVM-wide default proxy selector.
        if ((ps != null) && (ps.getHost() != null) && (ps.getHost().length() > 0))
        {
            conn = (HttpsURLConnection) url.openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ps.getHost(), ps.getPort())));
        }
        else
        {
            conn = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
        }

        TrustManager tm = new X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {
                throw new CertificateException("Client certificates are not checked here");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {
                // Only chain[0], the server's own certificate, is hashed, so the rest of the chain
                // plays no part in the decision.
                if ((chain == null) || (chain.length == 0) || !Arrays.equals(pin, sha256(chain[0].getEncoded())))
                {
                    throw new CertificateException("Server certificate does not match the pinned certificate");
                }
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        };
        try
        {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // takes the default source.
            ctx.init(null, new TrustManager[] { tm }, null);
            conn.setSSLSocketFactory(ctx.getSocketFactory());
        }
        catch (Exception e)
        {
            // Checked TLS setup exceptions become IOException, so callers handle a single
            // exception type.
            throw new IOException("Failed to set up TLS, error = " + e.getMessage());
        }
        // The pin names the server, so its host name need not match the certificate.
        conn.setHostnameVerifier(new HostnameVerifier()
        {
            public boolean verify(String hostname, SSLSession session)
            {
                return true;
            }
        });

        byte[] body = form.toString().getBytes("UTF-8");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The Content-Length header is sent up front, so writing a byte count other than
        // body.length fails.
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream os = conn.getOutputStream();
        try
        {
            os.write(body);
        }
        finally
        {
            os.close();
        }
        // getInputStream throws IOException on an HTTP error status, which is how a server error
        // reaches the caller. The caller must close the returned stream.
        return conn.getInputStream();
    }

    /** Reads the pinned SHA-256 from cbs.survey.pin. */
    private static byte[] readPin() throws IOException
    {
        String pin = System.getProperty("cbs.survey.pin");
        if (pin == null)
        {
            throw new IOException("No pinned certificate set (cbs.survey.pin)");
        }
        // Colons are removed, so 32 colon-separated pairs such as "AB:CD:…" become the 64 digits
        // the hex check expects.
        String hex = pin.trim().replace(":", "");
        try
        {
            // Hex is tried first, two digits per byte, so "ff" gives (byte) -1. Any other value is
            // decoded as Base64, and a result that is not 32 bytes long can never equal a digest.
            if (hex.matches("[0-9a-fA-F]{64}"))
            {
                byte[] b = new byte[32];
                for (int i = 0; i < 32; i++)
                {
                    b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                }
                return b;
            }
            return Base64.getDecoder().decode(pin.trim());
        }
        catch (IllegalArgumentException e)
        {
            // Catches the Base64 decoder's IllegalArgumentException for text that is not valid
            // Base64.
            throw new IOException("Invalid pinned certificate " + pin);
        }
    }

    private static byte[] sha256(byte[] data) throws CertificateException
    {
        try
        {
            // A missing SHA-256 algorithm becomes a CertificateException, so the handshake fails
            // instead of accepting.
            return MessageDigest.getInstance("SHA-256").digest(data);
        }
        catch (Exception e)
        {
            throw new CertificateException(e.getMessage());
        }
    }
}
