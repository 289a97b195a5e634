/*
 * Holds one entry of an element's version history: a dotted version string, date, comment, author
 * and the element content for that version. The content is cached in memory and is written and
 * read as Base64 of its UTF-8 bytes. A content-initialized flag marks content that is already
 * persisted. Once the flag is set, the content cannot be replaced through setElementContent. Items
 * order themselves by comparing version parts numerically.
 */
package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.login.Base64;
import ch.dunes.model.IVSOFactory;
import ch.dunes.util.DunesServerException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Domain model for elements version history.
 * <p/>
 * <code>Version</code>, <code>Comment</code>.
 */

public class VersionHistoryItem implements Serializable, Comparable {
    private static final long serialVersionUID = 1l;
    private String version;
    private Date date;
    private String comment;
    private String username;
    private String cachedContent;
    private boolean contentInitialized;
    /**
     * Transient, so it is excluded from serialization.
     */
    public transient int diffCode;


    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUsername() {
        // A missing author and the literal text "null" both display as "n/a".
        if (username == null) {
            return "n/a";
        }
        if (username.equals("null")) {
            return "n/a";
        }

        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public VersionHistoryItem(String version, String comment, String username) {
        this.version = version;
        this.comment = comment;
        // The date is the creation time; cloneWith overwrites it with the source item's date.
        this.date = new Date();
        this.username = username;
    }

    public VersionHistoryItem() {
    }


    public boolean isVersionHigherThan(String version) {
        if (version == null) {
            return false;
        }
        // Both versions must have at least three numeric parts separated by '.' or '_', otherwise
        // parsing or indexing throws; parts beyond the third are ignored. For example, "1.2.10"
        // against "1.3.0" has an equal first part, then 2 < 3, so the result is false.
        String[] thisVersion = this.version.replace('.', '_').split("_");
        String[] versionToCompare = version.replace('.', '_').split("_");

        for (int i = 0; i < 3; i++) {
            int thisVer = Integer.parseInt(thisVersion[i]);
            int verToCompare = Integer.parseInt(versionToCompare[i]);
            if (thisVer > verToCompare) {
                return true;
            }
            if (thisVer < verToCompare) {
                return false;
            }
        }
        return false;
    }

    @Override
    public int compareTo(Object o) {
        VersionHistoryItem item = (VersionHistoryItem) o;
        // Identical strings are equal. Otherwise the result is 1 if this version is higher and -1
        // in every other case.
        if (this.version.equals(item.getVersion())) {
            return 0;
        }

        if (this.isVersionHigherThan(item.getVersion())) {
            return 1;
        }
        return -1;
    }

    public boolean isNewBranch(VersionHistoryItem item) {
        // Two items count as different branches whenever their dates differ by even one
        // millisecond.
        long hash1 = this.date.getTime();
        long hash2 = item.date.getTime();
        if (hash1 != hash2) {
            return true;
        }
        return false;
    }


    /**
     * Cache the element content to avoid future database access
     */
    protected String getElementContent(IVSOFactory factory, VersionHistory history) {
        // The factory is only queried when the content is marked as persisted but not yet cached.
        // A failed lookup is swallowed and leaves the cache null, so the next call retries.
        if (isContentInitialized() && this.cachedContent == null) {
            try {
                this.cachedContent = factory.getVersionHistoryContent(history, this.version);
            } catch (RemoteException e) {
                IgnoredException.ignore(e);
            } catch (DunesServerException e) {
                IgnoredException.ignore(e);
            }
        }
        return this.cachedContent;
    }

    public void setElementContent(String content) {
        if (this.contentInitialized) {
            throw new IllegalStateException("Version history item content is already persisted and cannot be changed");
        }
        // The flag is set only when the content actually changes. Passing null to an item with no
        // cached content therefore leaves it uninitialized.
        if (!StringUtils.equals(content, this.cachedContent)) {
            this.cachedContent = content;
            this.setContentInitialized();
        }
    }

    public String writeContent() {
        StringBuilder buffer = new StringBuilder();
        // A null cache is written as an empty string, which readContent turns back into null.
        if (this.cachedContent != null) {
            try {
                buffer.append(Base64.encode(this.cachedContent.getBytes("utf-8")));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return buffer.toString();
    }

    public void readContent(String content, boolean initialized) {
        // The flag is stored before decoding, so it is kept even if decoding throws.
        this.contentInitialized = initialized;
        try {
            this.cachedContent = new String(Base64.decode(content), "utf-8");
            if (this.cachedContent.isEmpty()) {
                this.cachedContent = null;
            }
        } catch (UnsupportedEncodingException e) {
            IgnoredException.ignore("Chained exception", e);
            throw new RuntimeException(e);
        }
    }

    public boolean isContentInitialized() {
        return this.contentInitialized;
    }

    public void setContentInitialized() {
        this.contentInitialized = true;
    }

    public VersionHistoryItem cloneWith(String content) {
        VersionHistoryItem item = new VersionHistoryItem(this.version, this.comment, this.username);
        item.setDate(this.date);
        // The clone goes through setElementContent, so it is marked initialized exactly when the
        // given content is non-null.
        item.setElementContent(content);
        return item;
    }
   

}
