package com.torneno.core.data;

import com.torneno.core.expr.portable.reference.PortablePortalDataSupplier;
import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.type.Uuid;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Reference to a page in a portal. The {@link com.torneno.core.data.PortalPageData} of the page is
 * resolved lazily. Ordered by page uuid.
 */
public class PortalPageReference implements Comparable<PortalPageReference>, Uuid<String>, DeepCloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private final String portalUuid;
    private final String pageUuid;
    /**
     * Only the two uuids are serialized. The supplier, the admin runner and both caches are absent
     * after deserialization.
     */
    private final transient PortablePortalDataSupplier dataSupplier;
    private final transient Function<Supplier<PortalPageData>, PortalPageData> runAsAdmin;
    /**
     * Separate caches keep data loaded under the admin context from being returned to ordinary
     * lookups, and the reverse.
     */
    private transient PortalPageData portalPageData;
    private transient PortalPageData adminPortalPageData;

    public PortalPageReference(String portalUuid, String pageUuid,
                               PortablePortalDataSupplier dataSupplier,
                               Function<Supplier<PortalPageData>, PortalPageData> runAsAdmin) {
        this.portalUuid = portalUuid;
        this.pageUuid = pageUuid;
        this.dataSupplier = dataSupplier;
        this.runAsAdmin = runAsAdmin;
    }

    @Override
    public String getUuid() {
        return pageUuid;
    }

    public String getPortalUuid() {
        return portalUuid;
    }

    /**
     * Retrieves the url stub for the page.
     *
     * @return The page's url stub.
     */
    public String getUrlStub() {
        return getPortalPageData().getUrlStub();
    }

    public String getPortalName() {
        return getPortalPageData().getPortalData().getName();
    }

    /*
     * Loads the PortalPageData on first use and caches it.
     */
    private PortalPageData getPortalPageData() {
        // A null result is not remembered, so the supplier is asked again on the next call.
        if (portalPageData == null) {
            portalPageData = dataSupplier.getPortalPageData(portalUuid, pageUuid);
        }
        return portalPageData;
    }

    /*
     * Loads the PortalPageData as admin on first use and caches it.
     */
    public PortalPageData getPortalPageDataAsAdmin() {
        if (adminPortalPageData == null) {
            // The supplier runs inside runAsAdmin. The result is cached apart from the ordinary
            // one.
            adminPortalPageData = runAsAdmin.apply(() -> dataSupplier.getPortalPageData(portalUuid, pageUuid));
        }
        return adminPortalPageData;
    }

    /**
     * Represents the reference as a String that can be used as a URL parameter.
     *
     * @return The object reference as a URL param string.
     */
    public String asParameter() {
        // Encodes as "portalUuid/pageUuid" with each part URL-encoded.
        return LiteralObjectReferencePropertyEncoder.encodeUuid(portalUuid, pageUuid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PortalPageReference)) return false;

        PortalPageReference that = (PortalPageReference) o;

        // Both uuids must match. compareTo looks only at the page uuid, so the same page uuid in
        // two portals compares as 0 while not being equal.
        return pageUuid.equals(that.pageUuid) && portalUuid.equals(that.portalUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pageUuid, portalUuid);
    }

    @Override
    public int compareTo(PortalPageReference o) {
        return this.pageUuid.compareTo(o.pageUuid);
    }

    @Override
    public PortalPageReference clone() {
        // Returns the same instance, so the caches are shared with the "clone".
        return this;
    }
}
