/*
 * Shared logic for reading a package file. Subclasses supply getMetaInfoEntry and getElementEntry,
 * which find entries by name, and these helpers turn entries into meta properties, a signer
 * certificate, a Package, a decryption key and import elements. The meta properties from
 * createMetaInf feed createSigner, createPackage and createUsedPluginsList, while each element's
 * own properties feed readPackageImportElement. The keystore manager given to the constructor
 * decrypts the secret key and judges the signer certificate. isEntryEncrypted names which entries
 * are stored unencrypted.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.crypto.IKeystoreManager;
import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.configuration.XmlConfigurationElementContentReader;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlPolicyContentReader;
import ch.dunes.model.dunes.xml.XmlScriptModuleReader;
import ch.dunes.model.dunes.xml.XmlVersionHistoryReader;
import ch.dunes.model.pkg.PackagePluginUsage;
import ch.dunes.model.pkg.impexp.PackageFileManager2.PackageEntry;
import ch.dunes.model.pkg.impexp.client.PackageImportMetaInfo;
import ch.dunes.model.resource.ResourceElementUnarchiver;
import ch.dunes.model.tagging.TagInstanceXmlMarshaler;
import ch.dunes.model.workflow.XmlWorkflowContentReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.x509.X500Name;

/**
 * This class shall contain the basic implementation for managing a package file (cdp)
 */
public abstract class BasePackageFileManager {
  protected static final Logger log = LoggerFactory.getLogger(BasePackageFileManager.class);
    
  /**
   * Used both to decrypt the package secret key and to decide whether the signer certificate is
   * known, trusted or the server's own.
   */
  protected IKeystoreManager keystoreManager;

  public BasePackageFileManager(IKeystoreManager keystoreManager) {
    super();
    this.keystoreManager = keystoreManager;
  }

  /*************************************Utility Methods*********************************/
  protected Properties findPackageImportProperties() throws InvalidPropertiesFormatException, IOException {
    // Unlike createMetaInf, a missing meta entry yields null here instead of an IOException.
    PackageEntry pe=getMetaInfoEntry("dunes-meta-inf");
    if(pe!=null)
        return pe.getProperties();
    else
        return null;
  }

  /**
   * An unsigned package, one with no pkg-signer property, gives null. A named signer whose
   * certificate entry is absent makes readPackageSignerCertificate throw IOException.
   */
  protected X509Certificate createSigner(Properties metaInf) throws IOException, CertificateException {
    X509Certificate signer = null;
    if (metaInf.getProperty("pkg-signer") != null) {
      // Look for the signer certificate
      signer = readPackageSignerCertificate(metaInf);
    }
    return signer;
  }

  protected ch.dunes.model.pkg.Package createPackage(Properties metaInf, X509Certificate signer) throws KeyStoreException {
    // Create the package tmp instance
    ch.dunes.model.pkg.Package pkg = new ch.dunes.model.pkg.Package(metaInf.getProperty("pkg-id"));
    pkg.setName(metaInf.getProperty("pkg-name"));
    pkg.setDescription(metaInf.getProperty("pkg-description"));
    if (signer != null) {
      // The owner is taken from the certificate's issuer DN, not its subject.
      pkg.setOwner(signer.getIssuerX500Principal().getName());
    }
    return pkg;
  }

  /**
   * With no signer, only the verified flag is set, to false. The server's own certificate counts
   * as trusted and valid without checking its dates. Any other certificate is marked new when the
   * keystore lacks it, trusted as the keystore says, and valid only if checkValidity passes at the
   * current time.
   */
  protected void updateCertificateFlags(X509Certificate signer, boolean signatureVerified, PackageImportMetaInfo packageImport) throws KeyStoreException {
    if(signer!=null){
        packageImport.setVerified(signatureVerified);
        packageImport.setOwnerCertificate(signer);
        if(keystoreManager.isSelfCertificate(signer)){
            packageImport.setCertificateTrusted(true);
            packageImport.setCertificateValid(true);
            packageImport.setNewOwnerCertificate(false);
        }
        else{
            packageImport.setNewOwnerCertificate(!keystoreManager.hasCertificate(signer));
            packageImport.setCertificateTrusted(keystoreManager.isTrusted(signer));
            try {
                signer.checkValidity();
                packageImport.setCertificateValid(true);
            } catch (CertificateNotYetValidException e) {
                packageImport.setCertificateValid(false);
            } catch (CertificateExpiredException e) {
                packageImport.setCertificateValid(false);
            }
        }
    }else{
        packageImport.setVerified(false);
    }

  }

  // Find the encryption key it if exists one
  protected SecretKey createEncryptionKey(List<PackageEntry> toCheckTarget) throws IOException {
    // An empty list means the package is not encrypted and gives null. Otherwise entries are tried
    // in list order and the first one that decrypts wins; if none decrypts, IOException is thrown.
    SecretKey encryptionKey = null;
    if (toCheckTarget.size() > 0) {
      for (PackageEntry pe : toCheckTarget) {
        encryptionKey = tryToCreateEncryptionKey(pe);
        if (encryptionKey != null) {
          break;
        } // if
      } // for
      if (encryptionKey == null) {
        throw new java.io.IOException("This package is not encrypted for you !");
      }
      return encryptionKey;
    } // if
    return encryptionKey;
  } // createEncryptionKey

  protected Properties createMetaInf() throws Exception, IOException {
    Properties metaInf = toProperties(getMetaInfoEntry("dunes-meta-inf"));
    if (metaInf == null) {
      throw new java.io.IOException("Not a valid package file, dunes-meta-inf is missing !");
    }
    return metaInf;
  }


  /**
   * Reads the entry bytes in the XML properties format of Properties.loadFromXML.
   */
  private Properties toProperties(PackageEntry packageEntry) throws Exception {
    if(packageEntry==null)
        return null;

    Properties prop = new Properties();
    ByteArrayInputStream in = new ByteArrayInputStream(packageEntry.getRawData());
    prop.loadFromXML(in);
    return prop;
  } // toProperties

  /**
   * Decrypts the entry with the keystore manager and builds a DES key from the result. Any failure
   * is logged and turned into null, so createEncryptionKey can move on to the next entry. A
   * rethrown ClassCastException ends up in the outer catch the same way.
   */
  protected SecretKey tryToCreateEncryptionKey(PackageEntry pe) {
    try {
      ByteArrayInputStream in = new ByteArrayInputStream(pe.getRawData());
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream(pe.getRawData().length);
      keystoreManager.decrypteFromConsumer(in, outputStream);
      byte[] secretKeyDatas = outputStream.toByteArray();
      try {
        SecretKeyFactory skf = KeyStoreManager.getSecretKeyFactory();
        KeySpec keySpec = new DESKeySpec(secretKeyDatas);
        return skf.generateSecret(keySpec);
      } catch (ClassCastException e) {
        IgnoredException.ignore(e);
        throw e;
      }
    } catch (Exception e) {
      log.error("unable to decrypt secret Key", e);
      return null;
    }

  }

  protected PackageImportElement readPackageImportElement(Properties prop) {
    PackageImportElement pie = new PackageImportElement();
    // Look for the id
    String id = prop.getProperty("id");
    // Look for the type
    String type = prop.getProperty("type");
    String signatureOwner = prop.getProperty("signature-owner");
    pie.setId(id);
    // Each element's entries live under "elements/<id>/": data, categories, version-history,
    // content-signature and tags.
    PackageEntry peDatas = getElementEntry("elements/" + id + "/data");
    PackageEntry peCategories = getElementEntry("elements/" + id + "/categories");
    PackageEntry peVersionHistory = getElementEntry("elements/" + id + "/version-history");
    
    PackageEntry peContentSignature = getElementEntry("elements/" + id + "/content-signature");
    PackageEntry peTags = getElementEntry("elements/" + id + "/tags");
    // The categories entry must exist; calling getDataAsString on a null entry throws
    // NullPointerException.
    pie.setToImportCategories(XmlCategoryStackManager.fromXml(peCategories.getDataAsString()));
    DunesObject duno = createDunesObject(type, peDatas);
    
    if(peVersionHistory!=null){
        VersionHistory vh=null;
        XmlVersionHistoryReader reader=new XmlVersionHistoryReader();
        String xml=peVersionHistory.getDataAsString();
        // A null or empty history text still sets a history on the element, a null one.
        if((xml!=null)&&(xml.length()>0))
            vh=reader.readFromXml(xml);
        pie.setToImportVersionHistory(vh);
    }
    
    if(peTags!=null){
        pie.setToImportTags(new TagInstanceXmlMarshaler().read(peTags.getDataAsString()));
    }
    // A signature is attached only when both the signature entry and the signature-owner property
    // exist.
    if((peContentSignature!=null)&&(signatureOwner!=null))
    {
        ContentSignature cs=new ContentSignature(null);
        cs.setSignatureOwner(signatureOwner);
        cs.setSignature(peContentSignature.getRawData());
        pie.setToImportSignature(cs);
    }
    pie.setToImportObject(duno);
    return pie;
  }
  
  

  /**
   * The type string picks the reader: four types are parsed from XML text, while ResourceElement
   * is unarchived from raw bytes and becomes null on IOException. Any other type gives null. type
   * must not be null.
   */
  public static DunesObject createDunesObject(String type, PackageEntry dataEntry) {
    DunesObject result = null;
    XmlModelReader xmlReader = null;
    if (type.equals("PolicyTemplate")) {
      xmlReader = new XmlPolicyContentReader();
    } else if (type.equals("Workflow")) {
      xmlReader = new XmlWorkflowContentReader();
    } else if (type.equals("ScriptModule")) {
      xmlReader = new XmlScriptModuleReader();
    } else if (type.equals("ConfigurationElement")) {
      xmlReader = new XmlConfigurationElementContentReader();
    } else if (type.equals("ResourceElement")) {
      // use ResourceElementUnarchiver
      try {
        ResourceElementUnarchiver unarchiver = new ResourceElementUnarchiver();
        result = unarchiver.unarchiveResourceElement(dataEntry.getRawData());
      } catch (IOException e) {
        IgnoredException.ignore(e);
      }
    }
    if (xmlReader!=null){
      result = (DunesObject) xmlReader.readFromXml(dataEntry.getDataAsString());
    }
    return result;
  }

  // Read the package signer certificate
  protected X509Certificate readPackageSignerCertificate(Properties metaInf) throws IOException, CertificateException {
    String x500Signer = metaInf.getProperty("pkg-signer");
    X500Name x500Name = new X500Name(x500Signer);
    String certEntryName=getEntryNameFor(x500Name);
    String entryName = "certificates/" + certEntryName + ".cer";
    PackageEntry pe = getMetaInfoEntry(entryName);
    if (pe == null) {
        // try to resolve entry name with the signer common name
        log.info("Found a pre-vCO 4.0 package : "+metaInf.getProperty("pkg-name"));
        entryName = "certificates/" + x500Name.getCommonName() + ".cer";
        pe=getMetaInfoEntry(entryName);
    }
    if (pe == null) {
        throw new IOException("pkg-signer found but no certificate found for name : " + x500Signer);
    }
    return pe.getX509Certificate();
  }

  protected abstract PackageEntry getMetaInfoEntry(String entryName);

  protected abstract PackageEntry getElementEntry(String entryName);
  
  protected String getEntryNameFor(X500Name x500Name) throws IOException{
        String cannonicalName=x500Name.getRFC2253Name();
        return cannonicalName;
  }
  
    /**
     * Names the entry from the issuer DN, the same principal that createPackage uses as owner. A
     * null certificate or issuer throws IOException.
     */
    protected String getEntryNameFor(X509Certificate certificate) throws IOException {
        if(certificate==null){
		throw new IOException("Certificate is null");
	    }
	    
	    if(certificate.getIssuerX500Principal()==null){
		throw new IOException("Certificate has no issuer principal !");
            }
    	    String name = certificate.getIssuerX500Principal().getName();
    	    X500Name x500Name=new X500Name(name);
    	    return getEntryNameFor(x500Name);
    }
    
    /**
     * For example, "a#1.0,b" gives plugin a with minimum version "1.0" and plugin b with "0.0.0".
     * A missing property gives an empty list, while an exception during parsing gives null.
     */
    protected Vector<PackagePluginUsage> createUsedPluginsList(Properties metaInf){
    	// format: "pluginName#minVersion,pluginName#minVersion"
    	try{
    	    String usedPluginValue = metaInf.getProperty("used-plugins");
    	    // a package that names no plug-in uses none (the meta info reads the list as it is)
    	    if(usedPluginValue==null) return new Vector<PackagePluginUsage>();
    	    
        	Vector<PackagePluginUsage> usedPackage = new Vector<PackagePluginUsage>();
        	StringTokenizer tokenizer = new StringTokenizer(usedPluginValue,",");
        	while(tokenizer.hasMoreTokens()){
        	    PackagePluginUsage usage = new PackagePluginUsage();
        	    String fullString = tokenizer.nextToken();
        	    int index = fullString.indexOf('#');
        	    if(index != -1){
        		usage.setPluginName(fullString.substring(0,index));
        		usage.setPluginMinVersion(fullString.substring(index+1));
        	    }else{
        		usage.setPluginName(fullString);
        		usage.setPluginMinVersion("0.0.0");
        	    }
        	    usedPackage.add(usage);
        	}
        	return usedPackage;
    	}catch(Exception ex){
    	    IgnoredException.ignore(ex);
    	    return null;
    	}
    }

  /**
   * Only the meta entry and entries under targets/, certificates/ and signatures/ count as plain.
   * Everything else, element entries included, counts as encrypted.
   */
  protected boolean isEntryEncrypted(PackageEntry pe) {
    if (pe.getName().equals("dunes-meta-inf")) {
      return false;
    }
    if (pe.getName().startsWith("targets/")) {
      return false;
    }
    if (pe.getName().startsWith("certificates/")) {
      return false;
    }
    if (pe.getName().startsWith("signatures/")) {
      return false;
    }
    return true;
  }
  /*************************************Utility Methods*********************************/
}
