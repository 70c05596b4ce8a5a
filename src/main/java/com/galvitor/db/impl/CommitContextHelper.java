/*
 * Turns a Dbserver.CommitContext protobuf into a printable string and back. EncodeCommitContext
 * serializes the message, deflates it and writes each compressed byte as two uppercase hex digits.
 * It then appends the hex form of a SHA-256 digest taken over that hex text followed by
 * COMMIT_CONTEXT_SALT. DecodeCommitContext first calls VerifyCommitContext to recompute and
 * compare that digest. It then turns the leading hex back into bytes, inflates them and parses the
 * protobuf, reporting any malformed input as a DBException with the same message.
 */
package com.galvitor.db.impl;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.fs.proto.Dbserver;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.ojai.annotation.API;

@API.Internal
public class CommitContextHelper {

  private final static byte[] COMMIT_CONTEXT_SALT = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
  private static final String HashAlgorithm = "SHA-256";
  private static final int HashLength = 32;

  public static String EncodeCommitContext(Dbserver.CommitContext ctx)
      throws Exception {
    // First compress this into byte-array
    byte[] ctxBA = ctx.toByteString().toByteArray();
    // Default compression level; finish() marks the input as complete so that deflate can emit the
    // stream trailer and finished() eventually turns true.
    Deflater compresser = new Deflater();
    compresser.setInput(ctxBA);
    compresser.finish();

    // Then hexify and stringify the output of compression
    StringBuilder ctxStringBuilder = new StringBuilder();
    while(!compresser.finished()){
      // The buffer holds the serialized size or 64 bytes, whichever is larger, and a fresh one is
      // allocated on every pass; if the output is bigger, the loop just takes more passes.
      byte[] ctxOP = new byte[Math.max(ctxBA.length, 64)];
      int ctxOpLength = compresser.deflate(ctxOP);
      // Masking with 0xFF keeps each value in 0..255 so the format always writes two digits, e.g.
      // byte -1 becomes "FF".
      for(int i=0; i< ctxOpLength; ++i)
        ctxStringBuilder.append(String.format("%02X", ctxOP[i] & (0xFF)));
    }
    // Releases the compressor's native resources; it must not be used after this.
    compresser.end();

    // Finally, add a secure hash to provide a simple tamper-proofness
    MessageDigest md = MessageDigest.getInstance( HashAlgorithm );
    // The digest covers the hex text rather than the raw compressed bytes, so the verifier can
    // hash the string prefix directly.
    md.update(ctxStringBuilder.toString().getBytes());
    md.update(COMMIT_CONTEXT_SALT); // Hashing with a secret salt
    byte[] hash = md.digest();
    // A 32-byte digest always adds exactly 64 hex characters, the fixed tail length the decoder
    // strips off.
    for(int i=0; i< hash.length; ++i)
      ctxStringBuilder.append(String.format("%02X", hash[i]));

    return ctxStringBuilder.toString();

  }

  /**
   * Requires an even length of at least 64 characters, hashes everything except the last 64
   * characters plus the salt, parses those last 64 characters as 32 bytes and requires both
   * digests to match.
   */
  private static void VerifyCommitContext(String contextString) throws DBException
  {
    if ( contextString.length() % 2 != 0 || contextString.length() < 2 * HashLength )
      throw new DBException ( "Invalid format of input context string" );

    // Verify that context string wasn't tampered with
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance( HashAlgorithm );
    } catch (Exception e) {
      throw new DBException(e.getMessage());
    }

    // Passing character counts as byte offsets relies on one byte per character, which holds for
    // the hex text the encoder writes.
    md.update(contextString.getBytes(), 0, contextString.length() - (HashLength * 2));

    md.update(COMMIT_CONTEXT_SALT); // Hashing with a secret salt

    byte[] computedHash = md.digest();

    // construct the actual hash
    byte[] actualHash = new byte[32];
    int j = 0;
    try {
      // Example: a 70-character string has its digest starting at index 6, and pairs 6..68 fill
      // all 32 slots of actualHash.
      for ( int i = (contextString.length() - 2 * HashLength); i < contextString.length(); i += 2)
      {
        String bStr  = contextString.substring(i, i + 2) ;
        actualHash[j++] = (byte)Integer.parseInt(bStr, 16);
      }
    } catch (NumberFormatException e) {
      throw new DBException ( "Invalid format of input context string" );
    }

    // A digest mismatch is reported with the same message as a malformed string, so callers cannot
    // tell the two apart.
    if ( !Arrays.equals(computedHash, actualHash)) {
      throw new DBException ( "Invalid format of input context string" );
    }
  }


  public static Dbserver.CommitContext DecodeCommitContext(String contextString)
      throws DBException {
    // A null string yields a null context instead of an exception.
    if (contextString == null)
      return null;
    VerifyCommitContext ( contextString );

    // Example: 70 characters hold 35 bytes, of which the last 32 are the digest, leaving 3
    // compressed bytes.
    byte[] pcIP = new byte[ contextString.length() / 2 - HashLength ];

    int j = 0;
    try {
      for ( int i = 0; i < contextString.length() - (2 * HashLength ); i += 2)
      {
        String bStr  = contextString.substring(i, i + 2) ;
        pcIP[j++] = (byte)Integer.parseInt(bStr, 16);
      }
    } catch (NumberFormatException e) {
      throw new DBException ( "Invalid format of input context string" );
    }

    // decompress into byte[] then parse into proto object
    Inflater decompresser = new Inflater();
    decompresser.setInput(pcIP);
    byte[] ctxBA = null;
    // The chunk buffer is five times the compressed size; larger output is simply inflated over
    // several passes.
    byte[] ctxBAIter = new byte[pcIP.length * 5]; // just an estimate
    int ctxBAInflatedLength = 0;
    while ( !decompresser.finished() ){
      try {
        int inflateIterLength = decompresser.inflate(ctxBAIter);
        // No output, an unfinished stream and a need for more input or a dictionary mean a
        // truncated or unusable stream; throwing here ends what would otherwise loop forever.
        if ( inflateIterLength == 0 && !decompresser.finished() && ( decompresser.needsInput() || decompresser.needsDictionary() ) )
          throw new DBException ( "Invalid format of input context string" );

        // ctxBA grows by copyOf to the total inflated so far, and the new chunk is copied onto its
        // end.
        if ( ctxBA != null )
          ctxBA = Arrays.copyOf(ctxBA, ctxBAInflatedLength+inflateIterLength);
        else
          ctxBA = new byte[inflateIterLength];

        for ( int i = 0; i < inflateIterLength; i++)
          ctxBA[ctxBAInflatedLength+i] = ctxBAIter[i];

        ctxBAInflatedLength+=inflateIterLength;
      } catch (DataFormatException e) {
        throw new DBException ( "Invalid format of input context string" );
      }
    }
    decompresser.end();
    // Only the inflated length is copied into the ByteString before protobuf parsing.
    com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFrom(ctxBA,0,ctxBAInflatedLength);
    Dbserver.CommitContext context = null;
    try {
      context = Dbserver.CommitContext.parseFrom(b);
    } catch (InvalidProtocolBufferException e) {
      throw new DBException ( "Invalid format of input context string" );
    }
    return context;
  }
}
