package com.torneno.services.inmemory;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The content repository, held in memory: content objects by id, numbered from 1 in the order
 * they are created.
 */
public class InMemoryContentService implements ContentService {
  private final Map<Long, Content> contents = new ConcurrentSkipListMap<Long, Content>();
  private final AtomicLong lastId = new AtomicLong();

  @Override
  public Long getIdByUuid(String uuid) {
    for (Content content : contents.values()) {
      if (uuid != null && uuid.equals(content.getUuid())) {
        return content.getId();
      }
    }
    return null;
  }

  @Override
  public synchronized Long create(Content content, Integer unique) throws AppianException {
    for (Content other : contents.values()) {
      boolean sameScope = UNIQUE_FOR_PARENT.equals(unique) ? Objects.equals(other.getParent(), content.getParent())
          : UNIQUE_FOR_TYPE.equals(unique) && Objects.equals(other.getType(), content.getType());
      if (sameScope && Objects.equals(other.getName(), content.getName())) {
        throw new InsufficientNameUniquenessException("The name " + content.getName() + " is already taken");
      }
    }
    content.setId(lastId.incrementAndGet());
    contents.put(content.getId(), content);
    return content.getId();
  }

  @Override
  public Content[] getChildren(Long id, ContentFilter filter, Integer startIndex) throws AppianException {
    List<Content> children = new ArrayList<Content>();
    int skipped = 0;
    for (Content content : contents.values()) {
      if (Objects.equals(content.getParent(), id) && filter.accepts(content)) {
        if (skipped++ >= startIndex && children.size() < filter.getMaxResults()) {
          children.add(content);
        }
      }
    }
    return children.toArray(new Content[children.size()]);
  }

  @Override
  public void updateFields(Content content, Integer[] columns, Integer unique) throws AppianException {
    Content stored = get(content.getId());
    for (Integer column : columns) {
      if (COLUMN_NAME.equals(column)) {
        stored.setName(content.getName());
      } else if (COLUMN_ATTRIBUTES.equals(column)) {
        stored.setAttributes(content.getAttributes());
      }
    }
  }

  @Override
  public void delete(Long id, Boolean archive) throws AppianException {
    get(id);
    contents.remove(id);
  }

  private Content get(Long id) throws InvalidContentException {
    Content content = id == null ? null : contents.get(id);
    if (content == null) {
      throw new InvalidContentException("No content has the id " + id);
    }
    return content;
  }
}
