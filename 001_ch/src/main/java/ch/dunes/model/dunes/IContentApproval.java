/*
 * Model object that can carry a content signature, supplies the bytes to be signed, and loads its
 * signature through a factory.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;

public interface IContentApproval extends IModelObject {
	boolean hasContentSignature();
	ContentSignature getContentSignature();
	void setContentSignature(ContentSignature contentSignature);
	void loadContentSignature(IObjectFactory factory);
	byte [] getDataToSign();
}
