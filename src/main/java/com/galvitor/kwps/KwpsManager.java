/*
 * Registry of KwpsFactory implementations, discovered once through ServiceLoader when the class is
 * initialized and keyed by each factory's getName(). Lookups for an unknown name return null.
 */
package com.galvitor.kwps;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KwpsManager {
  private static final Logger log = LoggerFactory.getLogger(KwpsManager.class);
  private static final ConcurrentHashMap<String, KwpsFactory> knownKwpsFactories;

  public KwpsManager() {
  }

  public static KwpsFactory getKwpsFactory(String factoryName) {
    return knownKwpsFactories.get(factoryName);
  }

  public static KwpsFactory getDefaultFactory() {
    // The default is whichever factory registered under the name "v2", or null if none did.
    return knownKwpsFactories.get("v2");
  }

  static {
    knownKwpsFactories = new ConcurrentHashMap<>();
    ServiceLoader<KwpsFactory> kwpsFactorys = ServiceLoader.load(KwpsFactory.class);
    Iterator<KwpsFactory> iterator = kwpsFactorys.iterator();

    KwpsFactory kwpsFactory;
    while(iterator.hasNext()) {
      kwpsFactory = iterator.next();
      // putIfAbsent keeps the first provider found for a name; later ones with the same name are
      // skipped but still logged.
      knownKwpsFactories.putIfAbsent(kwpsFactory.getName(), kwpsFactory);
      log.info("Loaded KwpsFactory '{}' ({}).", kwpsFactory.getName(), kwpsFactory.getClass().getName());
    }

    // An empty registry only logs a warning; every lookup then returns null.
    if (knownKwpsFactories.size() == 0) {
      log.warn("No KwpsFactory implementation was found in the classpath.");
    }

  }
}
