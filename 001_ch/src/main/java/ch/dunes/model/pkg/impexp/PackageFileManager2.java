/*
 * Builds and reads zip package archives of model elements, with optional per-recipient encryption
 * and a signature for each entry. On export, writePackage turns each element into named entries in
 * the shared entries list, adds meta information, recipient passcodes and certificates, encrypts
 * the entries isEntryEncrypted selects, then signs every entry and streams them into a
 * ZipOutputStream. On import, readAndCreatePackageImport loads every zip entry into the same list,
 * verifies signatures against the signer certificate before decrypting, and assembles a
 * PackageImport describing the package, its elements, plugins and certificates. Both directions
 * share the entries list; import resets it itself, but writePackage does not. getPacakgeInfo reads
 * only the meta entry and touches no instance state.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.XmlConfigurationElementContentWriter;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.PackagePluginUsage;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementArchiver;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.tagging.SearchScope;
import ch.dunes.model.tagging.TagInstance;
import ch.dunes.model.tagging.TagInstanceXmlMarshaler;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.DynamicInfo;
import ch.dunes.util.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import sun.security.x509.X500Name;

/**
 * Holds state for one package at a time: the entry list, recipient and read certificates, and
 * export options. Import synchronizes on entries, export takes no lock.
 */
public class PackageFileManager2 extends BasePackageFileManager implements IPackageFileManager
{

  protected final static Logger log = LoggerFactory.getLogger(PackageFileManager2.class);

  /**
   * Ordered list of every entry for the archive being written or read. Both add helpers replace an
   * entry whose name matches ignoring case, so names stay unique that way and a replaced entry
   * moves to the end of the list.
   */
  private Vector<PackageEntry> entries = new Vector<PackageEntry>();
  /**
   * Recipients added through addTargetOwner; when non-empty, writePackage generates a secret key
   * and writes one passcode entry per certificate.
   */
  private Vector<X509Certificate> targetCertificates = new Vector<X509Certificate>();
  private Vector<X509Certificate> readCertificates = new Vector<X509Certificate>();
  /**
   * Defaults apply until setPackageExportOption replaces them; they decide configuration attribute
   * values, version history, global tags and the allowed operations stamped on each exported
   * object.
   */
  private PackageExportOption options = new PackageExportOption();

  public PackageFileManager2(KeyStoreManager ksm)
  {
    super(ksm);
  }

  public void setKeyStoreManager(KeyStoreManager ksManager)
  {
    keystoreManager = ksManager;
  }

  /**
   * Certificates accumulate until reset. Two certificates with the same common name produce
   * passcode entries with the same name, so only the later one survives in the archive.
   */
  public void addTargetOwner(X509Certificate certificate)
  {
    targetCertificates.add(certificate);
  }

  /**
   * Order matters: element entries first, then recipient passcodes, then certificates, then
   * encryption, then signatures computed over the possibly encrypted bytes, and only then the zip
   * output. The reader verifies before decrypting, so signing after encryption keeps both sides
   * consistent. Entries from an earlier call are kept, so reset is needed before building another
   * package with the same instance.
   */
  public void writePackage(OutputStream output, ch.dunes.model.pkg.Package pkg, IVSOFactory factory) throws Exception
  {
    // Fails early because signing, the self name and certificate lookup all go through the
    // keystore manager.
    if (keystoreManager == null) throw new NullPointerException("KeyStoreManager is null");

    /* Secret key used to encrypt content for receveirs */
    SecretKey encryptionKey = null;

    pkg.loadContent(factory);

    /* Adding meta inf information */
    addMetaInfoEntry(createMetaInfEntry(pkg));

    /* Creating all entries for all elements in this package */
    Collection elements = pkg.getPackageElements();
    // Collects the X500 names whose certificates must travel with the package;
    // createPackageEntriesForObject appends content-signature owners to it.
    Vector<X500Name> toExportx500Names = new Vector<X500Name>();
    for (Iterator i = elements.iterator(); i.hasNext();)
    {
      PackageElement element = (PackageElement) i.next();
      Object obj = element.getObject();
      element.loadObject(factory);
      createPackageEntriesForObject(obj, element.getUri(), factory, toExportx500Names);
    }

    /* Only if the package is exported to others */
    if (targetCertificates != null && targetCertificates.size() > 0)
    {
      // One symmetric key per package; every recipient gets the same key, wrapped with its own
      // public key.
      encryptionKey = KeyStoreManager.getSecretKeyGenerator().generateKey();
      byte[] secretData = encryptionKey.getEncoded();

      /* Encrypt the secret key and put it into the zip file, every one can
       * have the same key if the receveir can decrypt it */
      for (X509Certificate cert : targetCertificates)
      {
        // The common name becomes part of the entry path, so recipients sharing a CN map to one
        // passcode entry.
        String cn = KeyStoreManager.getCommonNameName(cert);
        PublicKey targetPublicKey = cert.getPublicKey();
        Cipher cipher = KeyStoreManager.createPublicKeyCipherEncrypter(targetPublicKey);

        // The wrapped key can only be recovered with the private key matching targetPublicKey.
        byte[] encryptedSecretKey = cipher.doFinal(secretData);

        /* Create the entry that has the secret key encrypted using the receiver 
         * public key */
        String name = "targets/" + cn + "/passcode";
        PackageEntry sign = new PackageEntry(name);
        sign.setRawData(encryptedSecretKey);
        addMetaInfoEntry(sign);

        /* Write some information about this one */
        Properties prop = new Properties();
        // Records the certificate's issuer name, not its subject name.
        prop.put("X500-name", cert.getIssuerX500Principal().getName());
        PackageEntry info = createPropertiesEntry(prop, "targets/" + cn + "/info");
        addMetaInfoEntry(info);
      }
    }

    /* Always add the local user certificate even if no elements use this
     * certificate */
    try{
      // The local identity is always exported because createMetaInfEntry names it as pkg-signer,
      // whether or not any element content signature references it.
      X500Name selfName = new X500Name(keystoreManager.getSelfName());
      // X500Name equality keeps a name already collected from producing a second certificate
      // entry.
      if(!toExportx500Names.contains(selfName))toExportx500Names.add(selfName);
    }
    catch(KeyStoreException e){throw new IOException("KeyStore not valid ", e);}

    /* Add the signer name certificate, all element that are signed must
     * have their certificates present in the package file. */
    for(X500Name x500Name : toExportx500Names)
    {
      try
      {
        // A missing certificate only logs a warning and any failure only logs an error; in both
        // cases the export continues without that certificate.
        X509Certificate cert = keystoreManager.getCertificateWithName(x500Name);
        if(cert != null)createPackageEntriesForCertificate(cert);
        else log.warn("An element in the system has no certificate associated with it owner : " + x500Name);
      }
      catch(Exception ex)
      {
        log.error("Error in X500 name when exporting a certificate, this element will be exported anyway but, it will generate a warning during import.",ex);
      }
    }

    /* Encrypt data if needed */
    if (encryptionKey != null)
    {
      for (PackageEntry pe : entries)
      {
        // isEntryEncrypted, inherited from the base class, picks which entries are encrypted; the
        // rest stay in clear, and nothing is encrypted when there are no recipients.
        if (isEntryEncrypted(pe)) pe.encrypteData(encryptionKey);
      }
    }

    /* Create signature entries */
    for (PackageEntry pe : new Vector<PackageEntry>(entries))
    {
      String name = "signatures/" + pe.getName();
      PackageEntry sign = new PackageEntry(name);

      // Entries without data still get a signature entry, left empty; the reader requires every
      // entry to have one but checks it only when the entry has data.
      if (pe.hasData())
      {
        byte[] data = keystoreManager.createSignature(pe.getRawData());
        sign.setRawData(data);
      }
      addMetaInfoEntry(sign);
    }

    /* Write all entries on the output stream */
    ZipOutputStream zos = new ZipOutputStream(output);
    for (PackageEntry pe : entries)
    {
      zos.putNextEntry(new ZipEntry(pe.getName()));
      pe.writeData(zos);
    }

    zos.flush();
    zos.close();
  }

  /**
   * The certificates/ prefix and .cer suffix are the pattern readAndCreatePackageImport scans for;
   * the bytes stored are those returned by getEncoded.
   */
  protected void createPackageEntriesForCertificate(X509Certificate cert) throws IOException, CertificateEncodingException
  {
    /* Certificate info */
    String name = getEntryNameFor(cert);

    /* Certificate content */
    String entryName = "certificates/" + name + ".cer";
    PackageEntry entry = new PackageEntry(entryName);
    entry.setX509Certificate(cert);
    addMetaInfoEntry(entry);
  }

  /**
   * Returns the category stack of the given element, or null if the element
   * type has no categories.
   */
  public static CategoryElement[] createCategoryStackForElement(IPackageable obj, IVSOFactory factory) throws RemoteException, DunesServerException
  {
    // Returns null for any other type, whereas each typed getCategoriesStack overload returns an
    // array.
    CategoryElement[] categories = null;
    if (obj instanceof Workflow) categories = getCategoriesStack((Workflow) obj, factory);
    else if (obj instanceof PolicyTemplate) categories = getCategoriesStack((PolicyTemplate) obj, factory);
    else if (obj instanceof ScriptModule) categories = getCategoriesStack((ScriptModule) obj, factory);
    else if (obj instanceof ConfigurationElement)categories = getCategoriesStack((ConfigurationElement) obj, factory);
    else if (obj instanceof ResourceElement)categories = getCategoriesStack((ResourceElement) obj, factory);
    return categories;
  }

  /**
   * Replacing rather than appending keeps names unique; the earlier entry is dropped and the new
   * one goes to the end, which changes its position in the zip.
   */
  protected void addMetaInfoEntry(PackageEntry pe)
  {
    PackageEntry old = getMetaInfoEntry(pe.getName());
    if (old != null)
    {
      System.err.println("Try to add an entry twice : " + pe.getName());
      entries.remove(old);
    }
    entries.add(pe);
  }

  /**
   * Same replace-on-duplicate rule as addMetaInfoEntry over the same list; the two lookup methods
   * they call search identically.
   */
  protected void addElementEntry(PackageEntry pe)
  {
    PackageEntry old = getElementEntry(pe.getName());
    if (old != null)
    {
      System.err.println("Try to add an entry twice : " + pe.getName());
      entries.remove(old);
    }
    entries.add(pe);
  }

  /**
   * Produces up to six entries per element under elements/<id>/: data, categories,
   * version-history, tags, content-signature and info. Only the five content branches set id and
   * type. Content-signature owners found here are appended to x500NamesToExport so that
   * writePackage exports their certificates.
   */
  protected void createPackageEntriesForObject(Object obj, URI uri, IVSOFactory factory, Vector<X500Name> x500NamesToExport) throws IOException, DunesServerException
  {
    log.trace("creating zip entry for object : " + obj);
    XmlModelWriter writer = null;
    byte[] raw = null;
    CategoryElement[] categories = null;
    String id = null;
    String type = null;
    IDunesObjectContent dunesContent = null;
    /* The X500-name of the user that signed the content for approval */
    String signatureOwner = null;

    if (obj instanceof Workflow)
    {
      writer = new XmlWorkflowContentWriter();
      // Content is loaded and the object's allowed operations are rewritten before the writer
      // serializes it further down. An element lacking the 'f' operation throws here and aborts
      // the whole export.
      loadContentAndUpdatePermissions((IDunesObjectContentHolder) obj, factory);
      categories = getCategoriesStack((Workflow) obj, factory);
      type = ((DunesObject) obj).getDunesObjectName();
      id = ((DunesObject) obj).getId();
      dunesContent = ((Workflow) obj).getWorkflowContent();
    }
    else if (obj instanceof PolicyTemplate)
    {
      writer = new XmlPolicyContentWriter();
      loadContentAndUpdatePermissions((IDunesObjectContentHolder) obj, factory);
      categories = getCategoriesStack((PolicyTemplate) obj, factory);
      type = ((DunesObject) obj).getDunesObjectName();
      id = ((DunesObject) obj).getId();
      dunesContent = ((PolicyTemplate) obj).getPolicyContent();
    }
    else if (obj instanceof ScriptModule)
    {
      writer = new XmlScriptModuleWriter();
      loadContentAndUpdatePermissions((IDunesObjectContentHolder) obj, factory);
      categories = getCategoriesStack((ScriptModule) obj, factory);
      type = ((DunesObject) obj).getDunesObjectName();
      id = ((DunesObject) obj).getId();
      dunesContent = ((ScriptModule) obj).getScriptModuleContent();
    }
    else if (obj instanceof ConfigurationElement)
    {
      // The only writer that takes an option: whether configuration attribute values are included.
      writer = new XmlConfigurationElementContentWriter(options.isExportConfigurationAttributeValues());
      loadContentAndUpdatePermissions((IDunesObjectContentHolder) obj, factory);
      categories = getCategoriesStack((ConfigurationElement) obj, factory);
      type = ((DunesObject) obj).getDunesObjectName();
      id = ((DunesObject) obj).getId();
      dunesContent = ((ConfigurationElement) obj).getConfigurationElementContent();
    }
    else if (obj instanceof ResourceElement)
    {
      ResourceElement resourceElement = (ResourceElement) obj;
      loadContentAndUpdatePermissions((IDunesObjectContentHolder) obj, factory);
      categories = getCategoriesStack(resourceElement, factory);
      type = resourceElement.getDunesObjectName();
      id = resourceElement.getId();
      dunesContent = resourceElement.getResourceElementContent();

      // Resource elements are not written as XML; their archived bytes become the data entry
      // through the raw branch below.
      ResourceElementArchiver archiver = new ResourceElementArchiver();
      raw = archiver.archive((ResourceElement) obj);
    }
    else if (obj instanceof IOperationsVerifier)
    {
      /* Test if this object should really be packaged */
      processObjectPermissions((IOperationsVerifier) obj);
    }

    // writer and raw never both hold a value: the four XML branches set writer and the resource
    // branch sets raw.
    if (writer != null)
    {
      String content = writer.writeAsXml(obj);
      /* Write this element content */
      String name = "elements/" + id + "/data";
      PackageEntry entry = new PackageEntry(name);
      // Stored through setDataAsString, so the XML ends up as UTF-16 bytes.
      entry.setDataAsString(content);
      addElementEntry(entry);;
    }
    else if(raw != null)
    {
      PackageEntry entry = new PackageEntry("elements/" + id + "/data");
      entry.setRawData(raw);
      addElementEntry(entry);;
    }

    /* Write this object categories */
    if (categories != null)
    {
      // The stack is root first, as built by getCategoriesStack: an element in C under B under A
      // stores [A, B, C].
      String xml = XmlCategoryStackManager.toXml(categories);
      PackageEntry entry = new PackageEntry("elements/" + id + "/categories");
      entry.setDataAsString(xml);;
      addElementEntry(entry);;
    }

    /* Write this object versionhistory */
    if (options.isExportVersionHistory() && obj instanceof IVersionable)
    {
      ((IVersionable) obj).loadVersionHistory(factory);
      VersionHistory vh = ((IVersionable) obj).getVersionHistory();
      if (vh != null)
      {
        vh = factory.loadVersionHistoryContent(vh);

        PackageEntry entry = new PackageEntry("elements/" + id + "/version-history");
        entry.setDataAsString(vh.getXmlContent());
        addElementEntry(entry);;
      }
    }

    /* Write this object global tags (only when it has a URI) */
    if (options.isExportGlobalTags()) exportGlobalTags(obj, uri, factory, id);

    /* Write the content signature, if any */
    if (dunesContent instanceof IContentApproval)
    {
      ((IContentApproval) dunesContent).loadContentSignature(factory);
      // loadContentSignature has to run before hasContentSignature is consulted.
      if (((IContentApproval) dunesContent).hasContentSignature())
      {
        ContentSignature cs = ((IContentApproval) dunesContent).getContentSignature();

        PackageEntry entry = new PackageEntry("elements/" + id + "/content-signature");
        entry.setRawData(cs.getSignature());
        addElementEntry(entry);;

        signatureOwner = cs.getSignatureOwner();
        if (signatureOwner != null && signatureOwner.length() > 0)
        {
          // A malformed owner string makes the X500Name constructor throw IOException, which
          // propagates out of the export.
          X500Name name = new X500Name(signatureOwner);
          if (!x500NamesToExport.contains(name)) x500NamesToExport.add(name);
        }
      }
    }

    // Without an id no info entry is written, and since the reader finds elements only through
    // /info entries, it will not list this object.
    if (id == null)
    {
      log.warn("ID for exported element is null, this should never append ; object=" + obj);
      return;
    }

    // Properties rejects null values, so type must be set whenever id is; signature-owner is
    // optional and omitted when absent.
    Properties prop = new Properties();
    prop.setProperty("type", type);
    prop.setProperty("id", id);
    if (signatureOwner != null) prop.setProperty("signature-owner", signatureOwner);

    addElementEntry(createPropertiesEntry(prop, "elements/" + id + "/info"));
  }

  /**
   * Saves global tags associated with this object
   */
  private void exportGlobalTags(Object obj, URI uri, IVSOFactory factory, String id) throws RemoteException, DunesServerException, IOException, UnsupportedEncodingException
  {
    // Tags are looked up by the URI string in the global scope; a null URI, or a null or empty
    // result, writes no entry.
    if (uri != null)
    {
      List<TagInstance> objTags = factory.findTagsForObject(uri.toString(), SearchScope.GLOBAL);
      if (!CollectionUtils.isEmpty(objTags))
      {
        PackageEntry entry = new PackageEntry("elements/" + id + "/tags");
        TagInstanceXmlMarshaler tagWriter = new TagInstanceXmlMarshaler();
        entry.setDataAsString(tagWriter.write(objTags));
        addElementEntry(entry);
      }
    }
  }

  /**
   * Shared by every content branch so content is loaded before permission processing runs.
   */
  private void loadContentAndUpdatePermissions(IDunesObjectContentHolder obj, IVSOFactory factory) throws DunesServerException
  {
    obj.loadContent(factory);

    if (obj instanceof IOperationsVerifier) processObjectPermissions((IOperationsVerifier) obj);
  }

  /**
   * This method will check that the object is allowed to be re-packaged.
   * It also alter the object permissions depending on the default export
   * permissions.
   */
  private void processObjectPermissions(IOperationsVerifier obj) throws DunesServerException
  {
    // Starts from the export options' operations. When the object has its own list, the result is
    // narrowed by restrictAllowedOperations; when it has none, the export options are applied
    // unchanged.
    String realOperation = getEffectiveAllowedOperations();
    String allowed = obj.getAllowedOperations();
    if (allowed != null)
    {
      // Objects whose own operations lack 'f' stop the export with a DunesServerException naming
      // the type, or Unknown when the type name is missing.
      if (!OperationsUtilities.isOperationAllowed(allowed, 'f'))
      {
        String type = (obj instanceof DunesObject && ((DunesObject) obj).getDunesObjectName() != null) ? ((DunesObject) obj).getDunesObjectName() : "Unknown";
        throw new DunesServerException("An element of type '" + type + "' is not allowed to be re-packaged");
      }

      realOperation = OperationsUtilities.restrictAllowedOperations(realOperation, allowed);
    }

    /* Apply the permissions to the exported object */
    obj.setAllowedOperations(realOperation);
  }

  /**
   * Written under the fixed name dunes-meta-inf, which both getPacakgeInfo and the import path
   * read back. pkg-id and pkg-name must be non-null because Properties rejects null values;
   * version and build number are dropped silently on failure; owner, description and signer appear
   * only when present.
   */
  protected PackageEntry createMetaInfEntry(ch.dunes.model.pkg.Package pkg) throws IOException, KeyStoreException
  {
    Properties prop = new Properties();

    prop.setProperty("pkg-id", pkg.getId());
    prop.setProperty("pkg-name", pkg.getName());

    try{prop.setProperty("vso-version", DynamicInfo.getApplicationVersion());}
    catch(Exception ex){IgnoredException.ignore(ex);}

    try{prop.setProperty("vso-build-nb", DynamicInfo.getBuildNumber());}
    catch(Exception ex){IgnoredException.ignore(ex);}

    if (pkg.getOwner() != null) prop.setProperty("pkg-owner", pkg.getOwner());

    if (pkg.getDescription() != null)
    {
      prop.setProperty("pkg-description", pkg.getDescription());
    }

    // pkg-signer is what makes the importer look for a signer certificate; without it the package
    // is treated as unsigned on import.
    if (keystoreManager != null) prop.setProperty("pkg-signer", keystoreManager.getSelfName());

    /* Output plugin information */
    Collection<PackagePluginUsage> used = pkg.getUsedPlugin();
    if (used != null)
    {
      // Joins name#minVersion pairs with commas and no trailing separator: plugins a at 1.0 and b
      // at 2.3 give "a#1.0,b#2.3"; an empty collection gives "".
      StringBuilder builder = new StringBuilder();
      for (Iterator<PackagePluginUsage> i = used.iterator(); i.hasNext();)
      {
        PackagePluginUsage packagePluginUsage = i.next();
        builder.append(packagePluginUsage.getPluginName());
        builder.append("#");
        builder.append(packagePluginUsage.getPluginMinVersion());
        if (i.hasNext()) builder.append(",");
      }
      prop.setProperty("used-plugins", builder.toString());
    }

    return createPropertiesEntry(prop, "dunes-meta-inf");
  }

  protected PackageEntry createPropertiesEntry(Properties prop, String name) throws IOException
  {
    PackageEntry pe = new PackageEntry(name);
    pe.setProperties(prop);
    return pe;
  }

  /**
   * Import calls this at its start; export never does, so the caller must reset before building
   * another package, or old entries and recipients are written again.
   */
  public void reset()
  {
    entries.clear();
    targetCertificates.clear();
    readCertificates.clear();
  }

  /**
   * Rebuilds entries from the zip, then reads the meta info, recovers the secret key, verifies
   * signatures, decrypts, and builds the PackageImport. Verification runs on the stored bytes
   * before decryption, matching the export order. The lock on entries serializes imports on one
   * instance.
   */
  public PackageImport readAndCreatePackageImport(InputStream input) throws Exception
  {
    synchronized(entries)
    {
      // Starts true and turns false only on the first empty or failing signature; it is reported
      // only when a signer certificate exists.
      boolean signatureVerified = true;
  
      reset();
  
      /* Read all entries into this object */
      ZipInputStream zis = new ZipInputStream(input);
      ZipEntry ze = zis.getNextEntry();
      while (ze != null)
      {
        PackageEntry entry = new PackageEntry(ze.getName());
  
        long size = ze.getSize();
        // ZipEntry reports -1 when the size is unknown; setDataByStream then uses its default
        // initial buffer.
        entry.setDataByStream(zis, size);
  
        // Names matching ignoring case replace the earlier entry, so the last such entry in the
        // zip wins.
        addElementEntry(entry);
        ze = zis.getNextEntry();
      }
  
      /* Read package import properties */
      Properties metaInf = findPackageImportProperties();
      // A null result means no usable meta entry, and the import stops here.
      if (metaInf == null) throw new IOException("Not a valid package file, dunes-meta-inf is missing !");
  
      /* Collect the target passcode entries */
      Vector<PackageEntry> toCheckTarget = new Vector<PackageEntry>();
      for (PackageEntry pe : new Vector<PackageEntry>(entries))
      {
        if (pe.getName().startsWith("targets/") && pe.getName().endsWith("/passcode")) toCheckTarget.add(pe);
      }
  
      /* Get symetric key for this package file. Will be used to decrypt content. */
      SecretKey encryptionKey = createEncryptionKey(toCheckTarget);
  
      /* Read the owner public certificate */
      X509Certificate signer = null;
      if (metaInf.getProperty("pkg-signer") != null)
      {
        /* fetch the signer name entry */
        signer = readPackageSignerCertificate(metaInf);
      }
  
      if (signer != null)
      {
        /* Verify package signature */
        for (PackageEntry pe : new Vector<PackageEntry>(entries))
        {
          /* Do not test signatures */
          if (pe.getName().startsWith("signatures/")) continue;
  
          PackageEntry sign = getMetaInfoEntry("signatures/" + pe.getName());
          // Every other entry, including dunes-meta-inf and passcode entries, must have a
          // signature entry; a missing one fails the import outright instead of marking it
          // unverified.
          if (sign == null) throw new IOException("Missing signature entry for element");
  
          // Entries without data pass unchecked; for the rest, the loop stops at the first empty
          // or failing signature and leaves later entries unchecked.
          if (pe.hasData())
          {
            if (!sign.hasData())
            {
              signatureVerified = false;
              log.debug("Empty signature found, this file had been modified : " + pe.getName());
              break;
            }
  
            if (!KeyStoreManager.verifySignature(signer, sign.getRawData(), pe.getRawData()))
            {
              signatureVerified = false;
              log.debug("Bad signature found, this file had been modified : " + pe.getName());
              break;
            }
            else
            {
              log.trace("Signature ok : " + pe.getName());
            }
          }
        }
      }
      else
      {
        log.warn("A package without signature is imported. This will generate an error if the certificate is not self-signed");
      }
  
      /* Decrypt all entries if needed */
      if (encryptionKey != null)
      {
        for (PackageEntry pe : entries)
        {
          if (isEntryEncrypted(pe))
          {
            // A decryption failure is logged and the entry keeps its encrypted bytes; the import
            // continues.
            try{pe.decrypteData(encryptionKey);} 
            catch(Exception e){log.error("Unable to decrypt : " + pe.getName(), e);}
          }
        }
      }
  
      PackageImport packageImport = new PackageImport();
      ch.dunes.model.pkg.Package pkg = new ch.dunes.model.pkg.Package(metaInf.getProperty("pkg-id"));
      pkg.setName(metaInf.getProperty("pkg-name"));
      pkg.setDescription(metaInf.getProperty("pkg-description"));
  
  
      /* Read the plugin used value and split it */
      try{
        String usedPluginValue = metaInf.getProperty("used-plugins");
        if(usedPluginValue != null)
        {
          Vector<PackagePluginUsage> usedPackage = new Vector<PackagePluginUsage>();
          StringTokenizer tokenizer = new StringTokenizer(usedPluginValue, ",");
          while(tokenizer.hasMoreTokens())
          {
            PackagePluginUsage usage = new PackagePluginUsage();
            String fullString = tokenizer.nextToken();
            // Splits at the first '#': "a#1.2" gives name a and version 1.2, "a#1#2" gives version
            // "1#2", and a token without '#' such as "a" gets version 0.0.0.
            int index = fullString.indexOf('#');
            if(index != -1)
            {
              usage.setPluginName(fullString.substring(0, index));
              usage.setPluginMinVersion(fullString.substring(index + 1));
            }
            else
            {
              usage.setPluginName(fullString);
              usage.setPluginMinVersion("0.0.0");
            }
            usedPackage.add(usage);
          }
          packageImport.setUsedPlugins(usedPackage);
        }
      }
      catch(Exception ex){IgnoredException.ignore(ex);}
  
      if (signer != null)
      {
        packageImport.setVerified(signatureVerified);
        // The owner recorded is the signer certificate's issuer name.
        pkg.setOwner(signer.getIssuerX500Principal().getName());
        packageImport.setOwnerCertificate(signer);
  
        // A self certificate is marked trusted, valid and already known without consulting the
        // keystore or its dates.
        if (keystoreManager.isSelfCertificate(signer))
        {
          /* If the certificate is a self certificate the third flag are set to true */
          packageImport.setCertificateTrusted(true);
          packageImport.setCertificateValid(true);
          packageImport.setNewOwnerCertificate(false);
        }
        else
        {
          /* Only check if certificate is new when not the self certificate */
          if (keystoreManager.hasCertificate(signer) == false) packageImport.setNewOwnerCertificate(true);
          else packageImport.setNewOwnerCertificate(false);
  
          /* Test if certificate is trusted */
          if (keystoreManager.isTrusted(signer)) packageImport.setCertificateTrusted(true);
          else packageImport.setCertificateTrusted(false);
  
          /* Check if the certifiate is still valid */
          try
          {
            // checkValidity compares against the current time; either date failure marks the
            // certificate invalid, and the other flags set above are kept.
            signer.checkValidity();
            packageImport.setCertificateValid(true);
          }
          catch (CertificateNotYetValidException e)
          {
            packageImport.setCertificateValid(false);
          }
          catch (CertificateExpiredException e)
          {
            packageImport.setCertificateValid(false);
          }
        }
      }
      else
      {
        // With no signer the package is unverified, and the trust, validity and new-owner flags
        // keep PackageImport's defaults.
        packageImport.setVerified(false);
      }
  
      packageImport.setToImportPackage(pkg);
  
      /* Read all elements (REAL DUNES ELEMENTS) */
      for (PackageEntry pe : new Vector<PackageEntry>(entries))
      {
        // Elements are found only through their info entries; the other per-element entries are
        // not read here.
        if (pe.getName().startsWith("elements/") && pe.getName().endsWith("/info"))
        {
          Properties prop = pe.getProperties();
          PackageImportElement pie = readPackageImportElement(prop);
          packageImport.addPackageImportElements(pie);
        }
      }
  
      /* Read all certificates */
      for (PackageEntry pe : new Vector<PackageEntry>(entries))
      {
        if (pe.getName().startsWith("certificates/") && pe.getName().endsWith(".cer"))
        {
          // A malformed certificate entry throws CertificateException and aborts the import.
          X509Certificate cert = pe.getX509Certificate();
          packageImport.addCertificate(cert);
        }
      }
      return packageImport;
    }
  }


  /**
   * Walks from the workflow's category up through getParentWorkflowCategory, inserting each at
   * index 0 so the result runs root first: category C under B under A yields [A, B, C]. No
   * category gives an empty array.
   */
  public static CategoryElement[] getCategoriesStack(Workflow workflow, IVSOFactory factory) throws RemoteException, DunesServerException
  {
    Vector<CategoryElement> all = new Vector<CategoryElement>();

    WorkflowCategory cat = factory.getWorkflowCategory(workflow);

    while (cat != null)
    {
      all.insertElementAt(new CategoryElement(cat), 0);
      cat = factory.getParentWorkflowCategory(cat);
    }

    CategoryElement result[] = new CategoryElement[all.size()];
    all.toArray(result);
    return result;
  }

  /**
   * Same root-first walk as the workflow overload, over policy template categories.
   */
  public static CategoryElement[] getCategoriesStack(PolicyTemplate policyTemplate, IVSOFactory factory) throws RemoteException, DunesServerException
  {
    Vector<CategoryElement> all = new Vector<CategoryElement>();

    PolicyTemplateCategory cat = factory.getPolicyTemplateCategory(policyTemplate);
    while (cat != null)
    {
      all.insertElementAt(new CategoryElement(cat), 0);
      cat = factory.getParentPolicyTemplateCategory(cat);
    }

    CategoryElement result[] = new CategoryElement[all.size()];
    all.toArray(result);
    return result;
  }

  /**
   * Same root-first walk, over configuration element categories.
   */
  public static CategoryElement[] getCategoriesStack(ConfigurationElement confElement, IVSOFactory factory) throws RemoteException, DunesServerException
  {
    Vector<CategoryElement> all = new Vector<CategoryElement>();

    ConfigurationElementCategory cat = factory.getConfigurationElementCategory(confElement);
    while (cat != null)
    {
      all.insertElementAt(new CategoryElement(cat), 0);
      cat = factory.getParentConfigurationElementCategory(cat);
    }

    CategoryElement result[] = new CategoryElement[all.size()];
    all.toArray(result);
    return result;
  }

  /**
   * Same root-first walk, over resource element categories.
   */
  public static CategoryElement[] getCategoriesStack(ResourceElement element, IVSOFactory factory) throws RemoteException, DunesServerException
  {
    Vector<CategoryElement> all = new Vector<CategoryElement>();

    ResourceElementCategory cat = factory.getResourceElementCategory(element);
    while (cat != null)
    {
      all.insertElementAt(new CategoryElement(cat), 0);
      cat = factory.getParentResourceElementCategory(cat);
    }

    CategoryElement result[] = new CategoryElement[all.size()];
    all.toArray(result);
    return result;
  }

  /**
   * Unlike the other overloads there is no parent walk: the array always has length one and wraps
   * the module's own category.
   */
  public static CategoryElement[] getCategoriesStack(ScriptModule scriptModule, IVSOFactory factory) throws RemoteException, DunesServerException
  {
    ScriptModuleCategory cat = factory.getScriptModuleCategory(scriptModule);
    return new CategoryElement[]
    { new CategoryElement(cat), };
  }

  /**
   * This class represent an entry in the VSO zipfile
   * 
   */
  public static class PackageEntry
  {
    private String name;
    /**
     * Holds the bytes in whatever state the pipeline left them: plain or encrypted, and as UTF-16
     * text, properties XML, archive bytes or encoded certificate.
     */
    private byte rawData[];

    public PackageEntry(String name)
    {
      this(name, null);
    }

    /**
     * A zero-length array counts as no data, which is how empty signature entries are recognized.
     */
    public boolean hasData()
    {
      return rawData != null && rawData.length > 0;
    }

    public byte[] getRawData()
    {
      return rawData;
    }

    public void setRawData(byte[] data)
    {
      rawData = data;
    }

    public void setDataAsString(String value) throws IOException
    {
      // Java's UTF-16 charset writes big-endian with a byte-order mark, and getDataAsString
      // decodes with the same charset.
      if (value != null) rawData = value.getBytes("UTF-16");
      else rawData = null;
    }

    public String getDataAsString()
    {
      if (rawData != null)
      {
        // UTF-16 is a charset every Java platform must support, so null comes back only when there
        // is no data.
        try{return new String(rawData, "UTF-16");}
        catch (UnsupportedEncodingException e){IgnoredException.ignore(e);}
      }
      return null;
    }

    public Properties getProperties() throws InvalidPropertiesFormatException, IOException
    {
      Properties prop = new Properties();
      // Expects the XML format written by setProperties; null data makes the ByteArrayInputStream
      // constructor throw NullPointerException.
      ByteArrayInputStream in = new ByteArrayInputStream(rawData);
      prop.loadFromXML(in);
      return prop;
    }

    public void setProperties(Properties prop) throws IOException
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Written with storeToXML so that getProperties can read it back with loadFromXML.
      prop.storeToXML(baos, "UTF-16");
      rawData = baos.toByteArray();
    }

    public String getName()
    {
      return name;
    }

    PackageEntry(String name, byte[] data)
    {
      this.name = name;
      rawData = data;
    }

    public void setDataByStream(InputStream stream, long size) throws IOException
    {
      // size only sets the initial buffer capacity; zero or less, such as -1 for an unknown zip
      // entry size, becomes 10 KiB.
      if (size <= 0) size = 10 * 1024;
      ByteArrayOutputStream out = new ByteArrayOutputStream((int) size);
      ByteArrayHelper.fillOutputStream(stream, out, 10*1024);
      rawData = out.toByteArray();
    }

    public void writeData(ZipOutputStream zos) throws IOException
    {
      // Null data leaves the zip entry empty.
      if (rawData != null) zos.write(rawData);
    }

    public void encrypteData(SecretKey key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
        IllegalBlockSizeException, BadPaddingException
    {
      // A fresh cipher is built for every entry; null data stays null.
      Cipher cipher = KeyStoreManager.createSecretKeyCipher(Cipher.ENCRYPT_MODE, key);

      if (rawData != null) rawData = cipher.doFinal(rawData);
    }

    public void decrypteData(SecretKey key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
        IllegalBlockSizeException, BadPaddingException
    {
      Cipher cipher = KeyStoreManager.createSecretKeyCipher(Cipher.DECRYPT_MODE, key);
      // Only non-empty data is decrypted, so empty entries pass through unchanged.
      if (hasData()) rawData = cipher.doFinal(rawData);
    }

    public X509Certificate getX509Certificate() throws CertificateException
    {
      ByteArrayInputStream in = new ByteArrayInputStream(rawData);
      // Decodes the bytes stored by setX509Certificate; the factory also accepts PEM text.
      CertificateFactory certFactory = CertificateFactory.getInstance("x509");
      return (X509Certificate) certFactory.generateCertificate(in);
    }

    public void setX509Certificate(X509Certificate cert) throws CertificateEncodingException
    {
      if (cert != null) rawData = cert.getEncoded();
      else rawData = null;
    }
  }

  public void setPackageExportOption(PackageExportOption options)
  {
    // Rejecting null lets the rest of the class dereference options without checks.
    if (options == null) throw new NullPointerException("Options cannot be null");
    this.options = options;
  }

  public String getEffectiveAllowedOperations()
  {
    // The starting point for every object's operations in processObjectPermissions.
    return options.getAllowedOperations();
  }

  public static PackageInfo getPacakgeInfo(String path) throws IOException
  {
    File f = new File(path);
    if (!f.exists()) throw new FileNotFoundException(path);

    FileInputStream in = new FileInputStream(path);
    // The file's absolute path and length then replace the placeholder filename and meta-entry
    // size set by the stream overload.
    PackageInfo result = getPacakgeInfo(in);
    result.setSize(f.length());
    result.setFilename(f.getAbsolutePath());
    in.close();
    return result;
  }

  /**
   * Stops at the first entry named exactly dunes-meta-inf, matched case-sensitively unlike
   * getMetaInfoEntry, and reads only that one. Errors while reading are swallowed, so a corrupt
   * archive and a missing meta entry both end in the same IOException.
   */
  public static PackageInfo getPacakgeInfo(InputStream stream) throws IOException
  {
    /* Try to load the meta-inf file only */
    Properties properties = null;
    ZipInputStream zin = new ZipInputStream(stream);
    ZipEntry zentry;
    
    int size = 0;
    try
    {
      zentry = zin.getNextEntry();
      while (zentry != null)
      {
        if (zentry.getName().equals("dunes-meta-inf"))
        {
          PackageEntry entry = new PackageEntry("dunes-meta-inf");
          // Holds only the meta entry's declared size, which ZipEntry reports as -1 when the
          // header does not record it.
          size += zentry.getSize();
          entry.setDataByStream(zin, zentry.getSize());
          properties = entry.getProperties();
          break;
        }
        zentry = zin.getNextEntry();
      }
    }
    catch(Exception ex){IgnoredException.ignore(ex);}
    finally
    {
      zin.close();
    }

    if (properties != null)
    {
      PackageInfo info = new PackageInfo();
      info.setName(properties.getProperty("pkg-name"));
      info.setFilename("server side");
      info.setSize(size);

      String x500Owner = properties.getProperty("pkg-signer");


      String owner = null;
      // Packages without pkg-signer are reported as public; signed ones show the signer name in
      // RFC 2253 form.
      if (x500Owner == null) owner = "public";
      else owner = new X500Name(x500Owner).getRFC2253Name();

      info.setOwner(owner);

      return info;
    }
    else
    {
      throw new IOException("Not a valid package file !");
    }
  }

  /**
   * Linear, case-insensitive search over entries, so each add scans the whole list.
   */
  protected PackageEntry getMetaInfoEntry(String name)
  {
    for (PackageEntry pe : entries)
    {
      if (pe.getName().equalsIgnoreCase(name)) return pe;
    }
    return null;
  }

  /**
   * Same search as getMetaInfoEntry over the same list.
   */
  protected PackageEntry getElementEntry(String entry)
  {
    for (PackageEntry pe : entries)
    {
      if (pe.getName().equalsIgnoreCase(entry)) return pe;
    }
    return null;
  }
}
