package com.torneno.record.config;

import com.torneno.record.domain.RecordType;
import com.torneno.record.persistence.RecordTypeDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The beans of record types that the other configurations take in. Record types are kept in
 * memory, by uuid, for the life of the context.
 */
@Configuration
public class RecordSpringConfig {

  @Bean
  public RecordTypeDao recordTypeDao() {
    final Map<String, RecordType> recordTypesByUuid = new ConcurrentHashMap<>();
    return new RecordTypeDao() {
      @Override
      public RecordType get(String uuid) {
        return recordTypesByUuid.get(uuid);
      }

      @Override
      public List<RecordType> getAll() {
        return new ArrayList<>(recordTypesByUuid.values());
      }
    };
  }
}
