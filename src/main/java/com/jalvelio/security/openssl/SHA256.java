package com.jalvelio.security.openssl;

/**
 * The SHA-256 message digest of {@link OpensslSecurityProvider}.
 */
public final class SHA256 extends OpensslDigest
{
    public SHA256()
    {
        super("SHA-256", 32);
    }
}
