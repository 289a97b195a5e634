/*
 * Derives a display title for whoever signed a holder's content: the holder overload takes the
 * content and factory from the holder and delegates, and the factory overload loads the signature,
 * parses its owner as an X.500 name and compares it with the issuer of the factory's own
 * certificate.
 */
package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IVSOFactory;

import sun.security.x509.X500Name;

public class DunesObjectContentHolderHelper {

	private DunesObjectContentHolderHelper() {
		
	}
	

	public static String getOwnerTitle(final IDunesObjectContentHolder holder) {

		final IDunesObjectContent content = holder.getDunesObjectContent();

		if (content instanceof IContentApproval && holder instanceof IModelObject) {

			final IVSOFactory factory = (IVSOFactory) ((IModelObject) holder).getFactory();
			return DunesObjectContentHolderHelper.getOwnerTitle(factory, (IContentApproval) content);

		}
		// Content without approval support gets this fixed title.
		return "Anonymous";
	}


	public static String getOwnerTitle(IVSOFactory factory, IContentApproval ca) {

		if (ca != null && factory != null) {

			ca.loadContentSignature(factory);

			if (ca.hasContentSignature()) {

				ContentSignature cs = ca.getContentSignature();
				if (cs != null) {
					try {
						String x500owner = cs.getSignatureOwner();

						X500Name elementOwner = new X500Name(x500owner);
						X500Name serverName = new X500Name(factory.getSelfCertificate().getIssuerX500Principal().getName());

						if (serverName.equals(elementOwner)) {
							return "This server";
						}
						return elementOwner.getCommonName();
					} 
					catch (Exception e) {
						IgnoredException.ignore(e);
					}
				}

			}
		}
		return null;
	}
}
