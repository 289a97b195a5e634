/*
 * Declares remote certificate operations: listing certificates, importing or removing one, reading
 * the self certificate, building a signing request for it, and checking a signature. Each method
 * carries a method id equal to its own name and an allowed-license marker. Each can throw
 * RemoteException as well as DunesServerException, so callers must handle both.
 */
package ch.dunes.model.x509;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;

public interface ICertificateFactory
{

    /**
     * Get all external Certificates
     */
    @VSOMethodId(value = "getAvailableCertificates")
    @VSOAllowedLicense
    X509Certificate[] getAvailableCertificates() throws DunesServerException, RemoteException;

    @VSOMethodId(value = "importCertificate")
    @VSOAllowedLicense
    boolean importCertificate( X509Certificate cert, boolean ignoreExistingCNCheck) throws DunesServerException, RemoteException;

    @VSOMethodId(value = "removeCertificate")
    @VSOAllowedLicense
	boolean removeCertificate(X509Certificate certificate) throws DunesServerException, RemoteException;

    @VSOMethodId(value = "getSelfCertificate")
    @VSOAllowedLicense
    X509Certificate getSelfCertificate() throws DunesServerException, RemoteException;

    @VSOMethodId(value = "createSelfCertificateSigningRequest")
    @VSOAllowedLicense
    public byte[] createSelfCertificateSigningRequest() throws DunesServerException, RemoteException;

    /**
     * Returns nothing, so a caller learns the outcome of the check only from whether one of the
     * declared exceptions is thrown.
     */
    @VSOMethodId(value = "checkSignature")
    @VSOAllowedLicense
	public void checkSignature(X509Certificate certificate, byte[] data, byte[] signatureToCheck) throws RemoteException, DunesServerException;

}
