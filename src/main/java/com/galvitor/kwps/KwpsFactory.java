/*
 * Service-provider contract that builds topic admin clients from credentials and supplies its
 * lookup name.
 */
package com.galvitor.kwps;

import com.galvitor.fs.proto.Security;

import java.io.IOException;

public interface KwpsFactory {
  KTopicsAdmin newKafkaTopicsAdmin(Security.CredentialsMsg credentials) throws IOException;

  String getName();
}
