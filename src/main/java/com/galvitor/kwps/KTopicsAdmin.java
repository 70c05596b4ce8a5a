/*
 * Contract for administering topics and brokers: create, edit, delete, link, list and describe
 * topics, and fetch connection properties, the controller broker and the broker list, or signal a
 * metadata change. Each cluster-scoped operation has a no-argument default that forwards
 * Optional.empty() as the cluster, so implementers supply only the Optional form.
 */
package com.galvitor.kwps;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public interface KTopicsAdmin extends AutoCloseable {
  void linkTopic(String topicName, String linkName) throws IOException;

  default Map<String, String> getConnectionProperties() throws IOException {
    return this.getConnectionProperties(Optional.empty());
  }

  Map<String, String> getConnectionProperties(Optional<String> cluster) throws IOException;

  void createTopic(KTopicDescriptor descriptor) throws IOException;

  void editTopic(KTopicDescriptor descriptor) throws IOException;

  boolean deleteTopic(String topicName) throws IOException;

  Iterable<KTopicDescriptor> listTopics(String path) throws IOException;

  KTopicDescriptor getTopicDescriptor(String topicName) throws IOException;

  /**
   * Narrows AutoCloseable's close to throw IOException, so try-with-resources callers handle only
   * that.
   */
  @Override
  void close() throws IOException;

  default BrokerDescriptor getController() throws IOException {
    return this.getController(Optional.empty());
  }

  BrokerDescriptor getController(Optional<String> cluster) throws IOException;

  default Iterable<BrokerDescriptor> listBrokers() throws IOException {
    return this.listBrokers(Optional.empty());
  }

  Iterable<BrokerDescriptor> listBrokers(Optional<String> cluster) throws IOException;

  default void notifyMetadataChange() throws IOException {
    this.notifyMetadataChange(Optional.empty());
  }

  void notifyMetadataChange(Optional<String> cluster) throws IOException;
}
