package ch.dunes.model.dunes;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.util.DunesServerException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import sun.security.x509.X500Name;

/**
 * Helper putting common code together for ContentSignature handling
 */
public class ContentSignatureHelper {

    /** used keystore */
    private KeyStoreManager keystoreManager;

    /**
     * Constructor
     * @param keyStoreManager The keystore manager
     */
    public ContentSignatureHelper(KeyStoreManager keyStoreManager) {
        this.keystoreManager = keyStoreManager;
        // Fails at construction so signing and checking need no null checks later.
        if (this.keystoreManager == null) {
            throw new IllegalArgumentException("KeyStoreManager cannot be null");
        }
    }

    /**
     * Sign content and throw an exception if owner changes.
     * 
     * @param content the content to sign
     * @param allowsChangeOwner does the object allow a change of the owner (a signature from a different user)?
     * 
     * @throws RemoteException
     * @throws DunesServerException
     * @throws ContentSignatureException
     */
    public void signContent(IContentApproval content, boolean allowsChangeOwner) throws RemoteException, DunesServerException, ContentSignatureException {
        // Uses the content's own factory to load and store the signature, so it must be an
        // IVSOFactory or the cast fails. Whether the owner changed is not returned.
        signContent(content, (IVSOFactory)content.getFactory(), allowsChangeOwner);
    }

    /**
     * Checks signature of content.
     * @param content checks signature of the given content
     * @return 0 = no signature or no certificate found, 1 = ok, -1 = invalid
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     * @throws ContentSignatureException if anything happens with the signature of the certificate
     */
    public int checkSignature(IContentApproval content) throws RemoteException, DunesServerException, ContentSignatureException {
    	return checkSignature(content, (IVSOFactory)content.getFactory());
    }
    
    /**
     * Checks signature of content.
     * @param content checks signature of the given content
     * @param factory the IVSOFactory to load the signature with
     * @return 0 = no signature or no certificate found, 1 = ok, -1 = invalid
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     * @throws ContentSignatureException if anything happens with the signature of the certificate
     */
    public int checkSignature(IContentApproval content, IVSOFactory factory) throws RemoteException, DunesServerException, ContentSignatureException {

        // Loads the stored signature first, because hasContentSignature and getContentSignature
        // below depend on it.
        content.loadContentSignature(factory);
        if (content.hasContentSignature()) {
            byte[] data = content.getDataToSign();
            byte[] signature = content.getContentSignature().getSignature();
            
            // Content with no data and no signature counts as valid. This matches signContent,
            // which stores a null signature when there is no data.
            if (data == null && signature == null) {
                return 1;
            }
            
            try {
                // The certificate is looked up by the owner recorded at signing time, not by the
                // current server identity.
                X509Certificate cert = keystoreManager.getCertificateWithName(content.getContentSignature().getSignatureOwner());
                
                if (cert == null) {
                    // certificate not found in store
                    return 0;
                }
                
                try {
                    if (KeyStoreManager.verifySignature(cert, signature, data)) {
                        return 1;
                    }
                    else {
                        return -1;
                    }
                }
                catch (SignatureException e) {
                    // A malformed signature counts as invalid (-1) rather than as an error.
                    IgnoredException.ignore("Chained exception", e);
                    return -1;
                }
            }
            catch (Exception e) {
                // Any other failure, such as a keystore error, is reported as
                // ContentSignatureException instead of a result code.
                IgnoredException.ignore("Chained exception", e);
                throw new ContentSignatureException("Unable to check signature, reason : " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Returns nothing if ok, but raise an exception if not.
     * 
     * @param cert the certificate
     * @param signature the signature
     * @param data the data to sign
     * 
     * @throws RemoteException
     * @throws DunesServerException
     */
    public void checkSignatureAndRaise(X509Certificate cert, byte[] signature, byte[] data) throws RemoteException,
            DunesServerException {
        // Same rule as checkSignature: there is nothing to verify when both are null.
        if (data == null && signature == null) {
            return;
        }
        
        try {
            
            if (cert == null) {
                throw new DunesServerException("Cannot find matching certificate...");
            }
            
            try {
                if (!KeyStoreManager.verifySignature(cert, signature, data)) {
                    throw new DunesServerException("Signature not valid");
                }
            }
            catch (SignatureException e) {
                IgnoredException.ignore("Chained exception", e);
                throw new DunesServerException("Signature not valid");
            }
            
        }
        catch (Exception e) {
            // This also catches the exceptions thrown above in this try, so every failure message
            // starts with "Unable to check signature, reason : ".
            IgnoredException.ignore("Chained exception", e);
            throw new DunesServerException("Unable to check signature, reason : " + e.getMessage());
        }
    }

    /**
     * Sign content.
     * 
     * @return <code>true</code> if the owner changes
     * 
     * @param content The content to sign
     * @param factory The factory to use to store the signature
     * @param allowsChangeOwner does the object allow a change of the owner (a signature from a different user)?
     * 
     * @throws RemoteException
     * @throws DunesServerException
     * @throws ContentSignatureException
     */
    public boolean signContent(IContentApproval content, IVSOFactory factory, boolean allowsChangeOwner) throws RemoteException, DunesServerException, ContentSignatureException {

        boolean createIt = false;
        boolean result = false;
        
        content.loadContentSignature(factory);
        ContentSignature contentSignature = null;
        X500Name currentX500Name = null;
        
        // A new signature starts with a null id and is linked to the content by its id. An
        // existing one is updated in place.
        if (!content.hasContentSignature()) {
            createIt = true;
            contentSignature = new ContentSignature(null);
            contentSignature.setDunesObjectId(content.getId());
        }
        else {
            try {
                contentSignature = content.getContentSignature();
                currentX500Name = new X500Name(contentSignature.getSignatureOwner());
            }
            catch (IOException e) {
                // An owner name that cannot be parsed is treated like having no owner.
                currentX500Name = null;
            }
        }
        
        byte[] data = content.getDataToSign();
        byte[] signature = null;
        
        // With no data a null signature is stored, which checkSignature accepts.
        if (data != null) {
        
            try {
                signature = keystoreManager.createSignature(data);
            }
            catch (Exception e) {
                IgnoredException.ignore("Chained exception", e);
                throw new ContentSignatureException("Unable to sign content, reason : " + e.getMessage());
            }
            
        }
        contentSignature.setSignature(signature);
        
        try {
            
            X500Name selfX500Name = new X500Name(keystoreManager.getSelfName());
            // currentX500Name is null for a new signature or an unparsable owner. Those cases also
            // count as an owner change and throw unless allowsChangeOwner is true.
            if (!selfX500Name.equals(currentX500Name)) {
                if (allowsChangeOwner) {
                    // changes owner => signatureOwner has to be changed
                    result = true;
                } else {
                    throw new ContentSignatureException("Cannot change content owner");
                }
            }
            // The owner is always rewritten to this server's name, so the next check looks up this
            // server's certificate.
            contentSignature.setSignatureOwner(keystoreManager.getSelfName());

            // Writing to the factory happens last, so any exception above leaves nothing inserted
            // or updated.
            if (createIt) {
                insertContentSignature(factory, contentSignature);
            } else {
                updateContentSignature(factory, contentSignature);
            }
            
            return result;
        }
        catch (KeyStoreException e) {
            // Keystore and name-parsing failures for the self name map to the same message.
            IgnoredException.ignore("Chained exception", e);
            throw new ContentSignatureException("Unable to create X500 name for VMO server certificate.");
        }
        catch (IOException e) {
            IgnoredException.ignore("Chained exception", e);
            throw new ContentSignatureException("Unable to create X500 name for VMO server certificate.");
        }
    }

    /**
     * Insert content signature.
     * 
     * @param factory The factory
     * @param contentSignature The content signature 
     * 
     * @throws RemoteException
     * @throws DunesServerException
     */
    private void insertContentSignature(IDunesObjectFactory factory, ContentSignature contentSignature) throws RemoteException, DunesServerException {
        factory.insertContentSignature(contentSignature);
    }

    /**
     * Update content signature.
     * 
     * @param factory The factory
     * @param contentSignature The content signature
     * 
     * @throws RemoteException
     * @throws DunesServerException
     */
    private void updateContentSignature(IDunesObjectFactory factory, ContentSignature contentSignature) throws RemoteException, DunesServerException {
        factory.updateContentSignature(contentSignature);
    }
}
