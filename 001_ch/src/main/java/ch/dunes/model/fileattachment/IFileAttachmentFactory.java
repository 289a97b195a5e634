/*
 * Declares storage for file attachments: records are inserted, fetched by id, listed by owner and
 * removed, while their raw content is read and written separately by attachment id.
 */
package ch.dunes.model.fileattachment;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;

public interface IFileAttachmentFactory extends IObjectFactory
{
	byte[] getFileAttachmentContent(String fileId)
			throws RemoteException,DunesServerException;
	void putFileAttachmentContent(String fileId, byte[] content)
			throws RemoteException,DunesServerException;
	
	Collection<FileAttachment> getFileAttachments(String ownerId)
	throws RemoteException,DunesServerException;
	
	/**
	 * The helper stores content under the id of the returned attachment, not the argument.
	 */
	FileAttachment insertFileAttachment(FileAttachment fa)
			throws RemoteException,DunesServerException;
	void removeFileAttachment(FileAttachment fa)
			throws RemoteException,DunesServerException;
	
	FileAttachment getFileAttachment(String id)
		throws RemoteException,DunesServerException;
}
