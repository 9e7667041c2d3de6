package com.jalvelio.security.openssl;

/**
 * The MD5 message digest of {@link OpensslSecurityProvider}.
 */
public final class MD5 extends OpensslDigest
{
    public MD5()
    {
        super("MD5", 16);
    }
}
