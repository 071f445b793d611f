package prirono;

import prirono.util.BaseCodec;
import prirono.util.ByteWriter;

/**
 * Utility to calculate the digests used by HTTP digest authentication.
 */
public final class DigestHeaderBuilder {
	
    /**
     * The digest writer used to build digests. It is reused for subsequent digests.
     */
    final ReusableHasher2 buffer = CryptoFactory
            .createSecureKey();

    /**
     * Digests the stated parts separated by colons.
     * @param mechanism the first part
     * @param username the second part
     * @param password the password bytes
     * @return the digest
     */
    byte[] buildHeader(final String mechanism, final String username, final byte[] password) {
        // Writes mechanism:username:password into the shared writer; digest() returns the hash of
        // everything written since the last digest.
        appendString(this.buffer, mechanism);
        // The colon separators are part of the digested input, so changing them changes every
        // result.
        this.buffer.writeByte(':');
        appendString(this.buffer, username);
        this.buffer.writeByte(':');
        this.buffer.writeBytes(password);
        return this.buffer.digest();
    }

    /**
     * Digests the stated parts separated by colons. Returns the bytes.
     * @param mechanism the first part
     * @param username the second part
     * @param password the password
     * @return the digest
     */
    public byte[] buildHeaderFromText(final String mechanism, final String username, final String password) {
        return buildHeader(mechanism, username, BaseCodec.stringToBytes(password));
    }

    /**
     * Appends the fields used for digest.
     * @param request the request header
     * @param passwordHash the password hash
     * @param uri the URI from the header
     * @param nonce the nonce
     * @param nonceCount the nonce count
     * @param cnonce the cnonce
     * @param qop the actual QOP mechanism
     */
    void appendDigestFields(final HttpRequestHeader request, final byte[] passwordHash, final String uri,
            final String nonce, final String nonceCount, final String cnonce, final String qop) {
        // Fills the shared writer with the fields for the final response digest but does not
        // digest them; the caller must call digest() next, or the bytes leak into the following
        // digest.
        byte[] bodyHash = null;
        // Only "auth-int" hashes the body, and that hash must be taken first so the writer is
        // empty again before the method and URI are written.
        if ("auth-int".equals(qop)) {
        	this.buffer.writeFrom(request.getBodyStream());
            bodyHash = this.buffer.digest();
        }

        appendString(this.buffer, request.getMethod());
        this.buffer.writeByte(':');
        appendString(this.buffer, uri);

        // The colon and body hash appear only for auth-int, giving method:uri or
        // method:uri:bodyhash.
        if (bodyHash != null) {
            this.buffer.writeByte(':');
            appendHex(this.buffer, bodyHash);
        }

        final byte[] ha2 = this.buffer.digest();

        // The password hash and ha2 are written as lowercase hex text, not raw bytes.
        appendHex(this.buffer, passwordHash);
        this.buffer.writeByte(':');
        appendString(this.buffer, nonce);

        // With no qop the middle becomes just hash:nonce; otherwise nonceCount, cnonce and qop
        // follow in that order.
        if (qop != null) {
            this.buffer.writeByte(':');
            appendString(this.buffer, nonceCount);
            this.buffer.writeByte(':');
            appendString(this.buffer, cnonce);
            this.buffer.writeByte(':');
            appendString(this.buffer, qop);
        }
        this.buffer.writeByte(':');
        appendHex(this.buffer, ha2);
    }

    private static void appendString(final ByteWriter buffer, final String s) {
        buffer.writeBytes(BaseCodec
                .stringToBytes(s));
    }

    /**
     * Writes two characters per byte, high nibble first, e.g. 0x3f gives "3f".
     */
    private static void appendHex(final ByteWriter buffer, final byte[] bytes) {
        for (byte b : bytes) {
            buffer.writeByte(hexDigit(b >> 4));
            buffer.writeByte(hexDigit(b));
        }
    }

    /**
     * Only the low four bits count, so the sign bits from b >> 4 on negative bytes drop out. 'W' +
     * 10 is 'a', so 10..15 map to 'a'..'f', e.g. 0xc gives 'c'.
     */
    private static int hexDigit(final int i) {
        int k = i & 0xf;
        return (k < 10 ? '0' : 'W') + k;
    }
}
