package ch.dunes.model.pkg.impexp.client;

import ch.dunes.model.pkg.impexp.IPackageImportElement;

import java.io.File;
import java.util.List;

/**
 * Holds what one pass over a plain package produced: the element list, the temporary files written
 * and whether the signature check succeeded.
 */
public class PackageProcessorResult {
    private List<File> temporaryPackageFiles;

    private List<IPackageImportElement> elements;

    /**
     * Defaults to false, so a result whose flag was never set reads as unverified.
     */
    private boolean signatureVerified;

    /**
     * @return the temporaryPackageFiles
     */
    public List<File> getTemporaryPackageFiles() {
        return temporaryPackageFiles;
    }

    /**
     * @param newTemporaryPackageFiles the temporaryPackageFiles to set
     */
    public void setTemporaryPackageFiles(List<File> newTemporaryPackageFiles) {
        this.temporaryPackageFiles = newTemporaryPackageFiles;
    }

    /**
     * @return the elements
     */
    public List<IPackageImportElement> getElements() {
        return elements;
    }

    /**
     * @param newElements the elements to set
     */
    public void setElements(List<IPackageImportElement> newElements) {
        this.elements = newElements;
    }

    /**
     * @return the signatureVerified
     */
    public boolean isSignatureVerified() {
        return signatureVerified;
    }

    /**
     * @param newSignatureVerified the signatureVerified to set
     */
    public void setSignatureVerified(boolean newSignatureVerified) {
        this.signatureVerified = newSignatureVerified;
    }
}
