/*
 * Encrypts and decrypts license payloads with DES, keyed by a fixed string padded to at least 8
 * bytes. The ciphertext is the only state held, and it can be read or written raw or as Base64.
 * setLicenseData and setProperties encrypt into that state, and initWith* load existing
 * ciphertext. getLicenseData and getProperties decrypt it, so one of the first four must run
 * before a getter returns anything. The static writeLicenseString and readLicenseString apply this
 * to a LicenseElement: owner, plugin target and extra properties go into one encrypted Base64
 * license string and come back as properties. main runs these round trips end to end.
 */
package ch.dunes.model.license;

import ch.dunes.login.Base64;
import ch.dunes.util.LicenseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

@Deprecated
public class GenericLicenseManager {

    public final static String KEY_OWNER = "_DunesOwner";
    public final static String KEY_PLUGIN = "_DunesPlugin";
    public final static String SECTION_START = "LICENSE";
    public final static String SECTION_KEY_START = "-----BEGIN LICENSE KEY-----";
    public final static String SECTION_KEY_END = "-----END LICENSE KEY-----";
    public final static String SECTION_INFO_START = "-----BEGIN LICENSE INFO-----";
    public final static String SECTION_INFO_END = "-----END LICENSE INFO-----";
    public final static byte LF = (byte)0x0A;
    /**
     * Matches exactly one character of the standard Base64 alphabet, padding '=' included.
     */
    protected final static Pattern BASE64_REGEXP = Pattern.compile("[A-Za-z0-9+/=]");
    /**
     * Ciphertext produced by setLicenseData or loaded by an initWith* call; null until then, and
     * getters treat null as no license.
     */
    private byte[] m_encryptedDatas = null;
    /**
     * DES key material; DESKeySpec uses only its first 8 bytes, so anything past the eighth byte
     * does not change the key.
     */
    private byte[] m_password = null;

    public GenericLicenseManager() {
        final String any = "KEY_PLACEHOLDER";
        String tmp = any;
        // DES keys need at least 8 bytes
        while (tmp.length() < 8) {
            tmp += "_";
        }
        // getBytes uses the platform default charset, so only ASCII key text gives the same key
        // bytes on every platform.
        m_password = tmp.getBytes();
    }

    // ------------------------------------------------
    public void initWithEncryptedData(final byte[] datas) {
        // Stores the array reference without any check; malformed ciphertext is only detected when
        // getLicenseData decrypts it.
        m_encryptedDatas = datas;
    }

    public void initWithBase64EncryptedData(final String b64s) {
        if (b64s != null) {
            // A null string clears the ciphertext, so later getters return null instead of stale
            // data.
            m_encryptedDatas = Base64.decode(b64s.toCharArray());
        } else {
            m_encryptedDatas = null;
        }
    }

    public byte[] getEncryptedData() {
        return m_encryptedDatas;
    }

    public String getBase64EncryptedData() {
        if (m_encryptedDatas != null) {
            return new String(Base64.encode(m_encryptedDatas));
        } else {
            return null;
        }
    }

    // ------------------------------------------------
    public void setLicenseData(final byte[] datas) throws LicenseException {
        // A null argument is a no-op and keeps any previously stored ciphertext.
        if (datas != null) {
            try {
                // A fresh cipher per call means instances share no cipher state and each call can
                // run independently.
                Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
                // PKCS5 padding always adds 1 to 8 bytes, so output is the next multiple of 8
                // above the input length: 20 bytes become 24, and 16 become 24.
                m_encryptedDatas = cipher.doFinal(datas);
            } catch (Exception ex) {
                // Every failure, including key or provider setup, becomes a LicenseException
                // carrying only the cause's message text.
                throw new LicenseException("Unable to decode license datas, reason : " + ex.getMessage());
            }

        }
    }

    public byte[] getLicenseData() throws LicenseException {
        if (m_encryptedDatas != null) {
            try {
                Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
                return cipher.doFinal(m_encryptedDatas);
            } catch (BadPaddingException ex) {
                throw new LicenseException("Bad decoder password");
            } catch (IllegalBlockSizeException ex) {
                throw new LicenseException("Bad license data");
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new LicenseException("Unable to decode license datas, reason : " + ex.getMessage());
            }
        }
        // No ciphertext loaded yields null rather than an exception.
        return null;
    }

    /**
     * Builds a DES cipher in ECB mode from m_password for the given mode. ECB takes no IV, which
     * is why init needs only the mode and key, and why equal 8-byte plaintext blocks encrypt to
     * equal ciphertext blocks.
     */
    private Cipher createCipher(final int encodeOrDecodeMode) throws InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        KeySpec keySpec = new DESKeySpec(m_password);
        SecretKey key = skf.generateSecret(keySpec);
        // getInstance picks the first registered provider supporting this transformation, which
        // includes any provider main adds.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(encodeOrDecodeMode, key);
        return cipher;
    }

    // ------------------------------------------------
    public void setProperties(final Properties table) throws LicenseException, IOException {
        if (table != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Properties.store writes a timestamp comment line even with a null comment, so
            // encrypting the same table twice gives different ciphertext.
            table.store(out, null);
            // A null table leaves the stored ciphertext unchanged.
            setLicenseData(out.toByteArray());
        }
    }

    public Properties getProperties() throws LicenseException, IOException {
        // Requires ciphertext to be set; with none, getLicenseData returns null and the stream
        // constructor throws NullPointerException.
        ByteArrayInputStream in = new ByteArrayInputStream(this.getLicenseData());
        Properties table = new Properties();
        // load reads the ISO 8859-1 escaped format that store wrote, so keys and values round-trip
        // exactly.
        table.load(in);
        return table;
    }

    // -------------------------------------------------------------------------
    public static void writeLicenseString(final LicenseElement license) throws LicenseException,
            IOException {
        // A license string can be written only once per element; clear it first to regenerate.
        if (license.getLicenseString() != null) {
            throw new LicenseException("License String already set !");
        }
        if (license.getOwner() == null) {
            throw new LicenseException("Owner nor set !");
        }

        // Reserved keys go in first, so an extra property with the same name as KEY_OWNER or
        // KEY_PLUGIN overwrites them in the copy loop below.
        Properties prop = new Properties();
        // don't rely on the description
        prop.setProperty(KEY_OWNER, license.getOwner());
        if (license.getPluginTarget() != null) {
            prop.setProperty(KEY_PLUGIN, license.getPluginTarget());
        }

        Properties moreInfo = license.getProperties();
        if (moreInfo != null) {
            Enumeration keys = moreInfo.keys();
            while (keys.hasMoreElements()) {
                // The cast requires String keys; values must be Strings too, since getProperty
                // returns null for other values and Properties rejects null values.
                String k = (String) keys.nextElement();
                String v = moreInfo.getProperty(k);
                prop.put(k, v);
            }
        }

        // Every instance derives the same key, so a separate instance here can be decrypted later
        // by any other instance.
        GenericLicenseManager generator = new GenericLicenseManager();
        generator.setProperties(prop);

        String b64Data = generator.getBase64EncryptedData();
        license.setLicenseString(b64Data);
        // The description is built from the element's fields, not from the decrypted payload.
        generateDescriprion(license);
    }

    public static void generateDescriprion(final LicenseElement license) {
        // Produces lines such as "License owner : X", then "Target : Y", then one "key : value"
        // line per extra property, in hashtable enumeration order rather than insertion order.
        StringBuffer info = new StringBuffer("License owner : " + license.getOwner() + "");
        if (license.getPluginTarget() != null) {
            info.append("\nTarget : " + license.getPluginTarget());
        }

        Properties moreInfo = license.getProperties();
        if (moreInfo != null) {
            Enumeration keys = moreInfo.keys();
            while (keys.hasMoreElements()) {
                String k = (String) keys.nextElement();
                String v = moreInfo.getProperty(k);
                info.append("\n" + k + " : " + v);
            }
        }
        license.setLicenseDescription(info.toString());
    }

    public static void readLicenseString(final LicenseElement license) throws LicenseException,
            IOException {
        // Reading requires an encrypted string; a missing one fails before any decryption.
        if (license.getLicenseString() == null) {
            throw new LicenseException("License String not set !");
        }

        GenericLicenseManager generator = new GenericLicenseManager();
        generator.initWithBase64EncryptedData(license.getLicenseString());
        Properties prop = generator.getProperties();
        // Works on a copy so the reserved entries can be removed without touching the decrypted
        // table; owner and plugin target are not written back to the element.
        Properties effectives = new Properties();
        effectives.putAll(prop);
        effectives.remove(KEY_OWNER);
        effectives.remove(KEY_PLUGIN);
        license.setProperties(effectives);

        // An existing description is kept; otherwise one is built from whatever owner and target
        // the element already carries.
        if (license.getLicenseDescription() == null) {
            generateDescriprion(license);
        }
    }

    // ------------------------------------------------
    public static void main(final String[] args) {
        try {
            try {
                // Loads the provider by name via reflection so that, when it is absent, only a
                // message is printed and the default providers are used.
                Class clazz = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
                if (clazz != null) {
                    Provider bouncyCastleProvider = (Provider) clazz.newInstance();
                    Security.addProvider(bouncyCastleProvider);
                }
            } catch (Exception e) {
                System.err
                        .println("Unable to add class 'org.bouncycastle.jce.provider.BouncyCastleProvider' as a Security provider, reason : "
                                + e.getMessage());
            }

            String str = "simple test with a large value of elements";
            {// test base64
                String b64 = new String(Base64.encode(str.getBytes()));
                String newStr = new String(Base64.decode(b64.toCharArray()));
                System.out.println(newStr);
            }

            String any = "this is a simple string encoded with a cipher and more";
            GenericLicenseManager mine = new GenericLicenseManager();
            mine.setLicenseData(any.getBytes());
            String b64 = mine.getBase64EncryptedData();
            System.out.println("1) " + b64);
            GenericLicenseManager mine2 = new GenericLicenseManager();
            mine2.initWithBase64EncryptedData(b64);
            System.out.println("" + new String(mine2.getLicenseData()));

            Properties table = new Properties();
            table.setProperty("max-cpu", "100");
            table.setProperty("use-wsx", "true");

            mine = new GenericLicenseManager();
            mine.setProperties(table);
            b64 = mine.getBase64EncryptedData();
            System.out.println("2) " + b64);
            mine2 = new GenericLicenseManager();
            mine2.initWithBase64EncryptedData(b64);
            Properties table2 = mine2.getProperties();
            Enumeration en = table2.keys();
            while (en.hasMoreElements()) {
                String k = (String) en.nextElement();
                String v = table2.getProperty(k);
                System.out.println(k + "==" + v);
            }

            Collection<LicenseElement> licenses = new Vector<LicenseElement>();
            System.out.println("License element test (WRITE)");
            LicenseElement employe = new LicenseElement();
            employe.setOwner("SampleOwner");
            employe.setPluginTarget("VMware");
            {
                Properties t = new Properties();
                t.setProperty("max-vm", "55");
                t.setProperty("test", "true");
                employe.setProperties(t);
            }
            licenses.add(employe);

            employe = new LicenseElement();
            employe.setOwner("SampleOwner");
            employe.setPluginTarget("VSO Server");
            {
                // Uses the JVM's system properties as extra license data to exercise a large
                // payload.
                Properties t = System.getProperties();
                employe.setProperties(t);
            }

            // Both elements get a license string, but only the first was added to the collection,
            // so the saved file holds one license.
            GenericLicenseManager.writeLicenseString(employe);
            GenericLicenseManager.writeLicenseString(licenses.iterator().next());
            XmlLicenseFileWriter writer = new XmlLicenseFileWriter(licenses);
            writer.saveToFile(new File("C:/temp/zlicense.xml"));

            // reader
            System.out.println("License element test (READ)");
            XmlLicenseFileReader reader = new XmlLicenseFileReader();
            reader.parseWithPath("C:/temp/zlicense.xml");
            Collection<LicenseElement> elements = reader.getLicenseElements();
            System.out.println("Found " + elements.size() + " license(s)");

        } catch (LicenseException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }
}
