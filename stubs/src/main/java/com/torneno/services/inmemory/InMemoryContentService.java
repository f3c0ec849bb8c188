package com.torneno.services.inmemory;

import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.content.Approval;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * The content repository, held in memory: content objects by id, numbered from 1 in the order
 * they are created. Only the current version of each is kept.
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

  /**
   * The children in id order (any sort column but the name sorts by id), reversed for a descending
   * order; each child has one version, its current one.
   */
  @Override
  public ResultPage getAllChildrenAndVersionsPaging(Long id, ContentFilter filter, int startIndex, int batchSize, Integer sort,
      int order) throws AppianException {
    List<Content> children = new ArrayList<Content>();
    for (Content content : contents.values()) {
      if (Objects.equals(content.getParent(), id) && filter.accepts(content)) {
        children.add(content);
      }
    }
    if (COLUMN_NAME.equals(sort)) {
      children.sort((a, b) -> String.valueOf(a.getName()).compareTo(String.valueOf(b.getName())));
    }
    if (order == Constants.SORT_ORDER_DESCENDING) {
      Collections.reverse(children);
    }
    int end = batchSize < 0 ? children.size() : Math.min(children.size(), startIndex + batchSize);
    List<Content> page = startIndex >= end ? Collections.<Content>emptyList() : children.subList(startIndex, end);
    return new ResultPage(page.toArray(new Content[page.size()]), children.size());
  }

  /**
   * The current version is the only one kept, so the columns are stored on it.
   */
  @Override
  public void updateVersionFields(Content content, Integer versionId, Integer[] columns, Integer unique) throws AppianException {
    updateFields(content, columns, unique);
  }

  @Override
  public void delete(Long id, Boolean archive) throws AppianException {
    get(id);
    contents.remove(id);
  }

  /**
   * The current version is the only one kept, so it is returned whatever version is asked for.
   */
  @Override
  public Content getVersion(String uuid, Integer versionId) throws AppianException {
    return get(getIdByUuid(uuid));
  }

  /**
   * The file of the content in the content store, the folder _admin/content under the base path
   * of the installation, named after its id.
   */
  @Override
  public String getInternalFilename(Long id) throws AppianException {
    get(id);
    SuiteConfiguration suiteConfiguration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    return new File(new File(suiteConfiguration.getBasePath(), "_admin/content"), String.valueOf(id)).getPath();
  }

  /**
   * Only the current version is kept: asking for another version fails.
   */
  @Override
  public Content getVersion(Long id, Integer versionId) throws AppianException {
    Content content = get(id);
    if (versionId != null && !VERSION_CURRENT.equals(versionId) && !versionId.equals(content.getVersionId())) {
      throw new InvalidVersionException("The content " + id + " has no version " + versionId);
    }
    return content;
  }

  /**
   * No rights are kept: anyone may change content that exists.
   */
  @Override
  public boolean canEdit(Long id) throws AppianException {
    get(id);
    return true;
  }

  @Override
  public Long getIdByPath(Long id, String path) throws InvalidContentException {
    Content current = get(id);
    for (String name : path.split("/")) {
      if (name.isEmpty()) {
        continue;
      }
      Content child = null;
      for (Content content : contents.values()) {
        if (Objects.equals(content.getParent(), current.getId()) && name.equals(content.getName())) {
          child = content;
          break;
        }
      }
      if (child == null) {
        throw new InvalidContentException("No content is at the path " + path);
      }
      current = child;
    }
    return current.getId();
  }

  /**
   * The new version replaces the current one, which is the only one kept.
   */
  @Override
  public synchronized Approval createVersion(Content content, Integer unique) throws AppianException {
    Content stored = get(content.getId());
    for (Content other : contents.values()) {
      boolean sameScope = UNIQUE_FOR_PARENT.equals(unique) ? Objects.equals(other.getParent(), content.getParent())
          : UNIQUE_FOR_TYPE.equals(unique) && Objects.equals(other.getType(), content.getType());
      if (other != stored && sameScope && Objects.equals(other.getName(), content.getName())) {
        throw new InsufficientNameUniquenessException("The name " + content.getName() + " is already taken");
      }
    }
    Integer storedVersion = stored.getVersionId() == null || VERSION_CURRENT.equals(stored.getVersionId()) ? 0 : stored.getVersionId();
    content.setVersionId(storedVersion + 1);
    contents.put(content.getId(), content);
    return new Approval(new Long[] {content.getId()});
  }

  @Override
  public void move(Long id, Long newParent) throws AppianException {
    get(newParent);
    get(id).setParent(newParent);
  }

  /**
   * No rights are kept: every content has an empty role map.
   */
  @Override
  public ContentRoleMap getRoleMap(Long id, boolean inherited) throws AppianException {
    get(id);
    return new ContentRoleMap();
  }

  private Content get(Long id) throws InvalidContentException {
    Content content = id == null ? null : contents.get(id);
    if (content == null) {
      throw new InvalidContentException("No content has the id " + id);
    }
    return content;
  }
}
