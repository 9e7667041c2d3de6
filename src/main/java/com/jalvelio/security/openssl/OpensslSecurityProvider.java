package com.jalvelio.security.openssl;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Jalvelio's OpenSSL security provider.
 * <p>Supports current hash implementations:
 * <li>MD5 calculation and hash operations</li>
 * <li>SHA-256 calculation and hash operations</li>
 */
public class OpensslSecurityProvider extends Provider
{
    private static final long serialVersionUID = 2881689509385958956L;

    /**
     * Class initialization fails with the load error when the native library is missing, so no
     * provider instance can be created or registered.
     */
    static
    {
        Native.CheckLibrary();
    }

    /**
     * Creates a instance of OpensslSecurityProvider
     */
    public OpensslSecurityProvider()
    {
        super("Jalvelio", 1.0, "Jalvelio's OpenSSL 1.0.1c provider v1.0 (MD5, SHA-256)");

        // Under a security manager, setting provider properties needs permission; the privileged
        // block runs with the provider's own permissions.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                put("MessageDigest.MD5", MD5.class.getName());
                put("MessageDigest.MD5 ImplementedIn", "Software");

                put("MessageDigest.SHA-256", SHA256.class.getName());
                put("MessageDigest.SHA-256 ImplementedIn", "Software");

                return null;
            }
        });
    }
}
