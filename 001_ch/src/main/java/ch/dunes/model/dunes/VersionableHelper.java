/*
 * Saves versionable elements (workflows, script modules, resource elements, policy templates,
 * configuration elements) together with their version history. It also detects local modification
 * by comparing content signatures. incrementVersion computes the next version, builds a history
 * through VersionHistoryHelper and hands it to saveVersionableElement. That method first saves the
 * element content. It then stores the current content in the matching history item and rebuilds
 * the history XML. Last, it records a new content signature when the item count grew and persists
 * the history through the factory. getContentSignatureForIVersionable supplies the signatures that
 * isLocallyModified compares against the one last stored.
 */
package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.workflow.ReferenceTypesHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionableHelper {

	public static final Logger log = LoggerFactory.getLogger(VersionableHelper.class);

	public static void saveVersionableElement(IVersionable element, IVSOFactoryClient factory, VersionHistory oldNewVersionHistory) throws RemoteException, DunesServerException {

		VersionHistoryItem versionItem;
		int newNbVersionHistoryItems;
		int oldNbVersionHistoryItems = 0;

		// Take a copy of the version history coming from the client
		VersionHistory newVersionHistory = VersionHistory.newWithXmlContent(oldNewVersionHistory.getXmlContent());

		// The copy is rebuilt only from XML, so the element id, history id and last signature must
		// be carried over by hand.
		newVersionHistory.setDunesObjectId(element.getId());
		newVersionHistory.setId(oldNewVersionHistory.getId());
		newVersionHistory.setLastContentSignature(oldNewVersionHistory.getLastContentSignature());

		// the old version history is discarded
		oldNewVersionHistory.invalidate();

		// get old VH for counting number of VH items
		oldNbVersionHistoryItems = factory.getVersionHistory(element.getId()).getVersionHistoryItems().size();

		// Null when the history has no item for the element's current version; filling the content
		// is then skipped.
		versionItem = newVersionHistory.findVersion(element.getVersion());

		// Save the versionable element content
		if (element instanceof Workflow) {
			Workflow workflow = (Workflow) element;

			ReferenceTypesHelper.computeReferenceTypes(workflow);

			workflow.saveWorkflowContent();

		} else if (element instanceof ScriptModule) {
			ScriptModule sm = (ScriptModule) element;
			sm.saveParameters();
			factory.updateScriptModuleWithContent(sm, sm.getScriptModuleContent());
		} else if (element instanceof ResourceElement) {
			ResourceElement re = (ResourceElement) element;
			factory.updateResourceElementWithContent(re, re.getResourceElementContent());
		} else if (element instanceof PolicyTemplate) {
			PolicyTemplate pol = (PolicyTemplate) element;
			pol.savePolicyContent();
		} else if (element instanceof ConfigurationElement) {
			ConfigurationElement config = (ConfigurationElement) element;
			config.saveContent();
		}

		// Content of the current version of the element
		String versionHistoryContent = element.getVersionContent();

		// Fill the content of the current version item
		if (versionItem != null) {
			// don't overwrite already persisted version content
			if (!versionItem.isContentInitialized()) {
				versionItem.setElementContent(versionHistoryContent);
			}
		}

		// Rebuild the XML content from the version history items
		newVersionHistory.fillXmlContentFromVersionHistoryItems();

		// Copy the XML content to the element's version history
		element.getVersionHistory().setXmlContent(newVersionHistory.getXmlContent());

		// Store the content signature when a new version was added

		newNbVersionHistoryItems = element.getVersionHistory().getVersionHistoryItems().size();
		// A grown item count means a new version was added. For example, 3 items before and 4
		// after records the current signature as the baseline for isLocallyModified.
		if (newNbVersionHistoryItems > oldNbVersionHistoryItems) {
			byte[] elementContentSignature = getContentSignatureForIVersionable(element);
			element.getVersionHistory().setLastContentSignature(elementContentSignature);
		}

		factory.updateVersionHistory(element.getVersionHistory());
	}

	public static byte[] getContentSignatureForIVersionable(IVersionable element) {
		byte[] contentSignature = null;

		IContentApproval content = null;
		// Every element passed here must also be a DunesObject, otherwise the cast throws.
		DunesObject obj = (DunesObject) element;
		if (element instanceof Workflow) {
			Workflow el = (Workflow) element;
			el.loadContent();
			content = el.getWorkflowContent();
		} else if (element instanceof PolicyTemplate) {
			PolicyTemplate el = (PolicyTemplate) element;
			el.loadContent();
			content = el.getPolicyContent();
		} else if (element instanceof ScriptModule) {
			ScriptModule el = (ScriptModule) element;
			el.loadContent();
			content = el.getScriptModuleContent();
		} else if (element instanceof ResourceElement) {
			ResourceElement el = (ResourceElement) element;
			el.loadContent();
			content = el.getResourceElementContent();
		} else if (element instanceof ConfigurationElement) {
			// Unlike the other types, configuration content is taken without calling loadContent
			// first.
			content = ((ConfigurationElement) element).getConfigurationElementContent();
		}

		if (content != null) {
			// The cached content state is dropped before the signature is reloaded from the
			// element's factory.
			content.invalidate();
			content.loadContentSignature(obj.getFactory());

			// Registration is attempted only with a client factory. An already-registered content
			// is ignored, and any other failure is logged while the signature is still read.
			if (obj.getFactory() instanceof IVSOFactoryClient) {
				try {
					content.register(obj.getFactory());
				} catch (AlreadyRegisteredException ex) {
					IgnoredException.ignore(ex);
				} catch (Exception ex) {
					LoggerFactory.getLogger(VersionableHelper.class).warn("Unable to register content (Reason : " + ex + ")");
					LoggerFactory.getLogger(VersionableHelper.class).debug("Unable to register content", ex);
				}
			}

			ContentSignature signature = content.getContentSignature();
			if (signature != null) {
				contentSignature = signature.getSignature();
			}
		}

		// Null when the element matches none of the types above or no signature is available.
		return contentSignature;
	}

	public static boolean isLocallyModified(IVersionable element) {
		// disabled unless the system property is set
		if (!Boolean.getBoolean("com.vmware.vmo.islocallymodified")) {
			return false;
		}
		
		if (element instanceof ResourceElement) {
			ResourceElement el = (ResourceElement) element;
			
			String reVersion = el.getVersion();
			// A resource element without a real version (null, empty or "0.0.0") counts as
			// modified before any signature is computed.
			if(reVersion == null || reVersion.equals("") || reVersion.equals("0.0.0")) {
				return true;
			}
		}

		byte[] currentSignature = getContentSignatureForIVersionable(element);
		byte[] lastContentSignature = element.getVersionHistory().getLastContentSignature();

		// This branch runs only when both the current and the stored signature are null. Then an
		// unversioned element still counts as modified, whereas the final comparison alone would
		// report it unchanged.
		if (currentSignature == null && java.util.Arrays.equals(currentSignature, lastContentSignature)) {
			String version = "";
			if (element instanceof Workflow) {
				Workflow el = (Workflow) element;
				
				version = el.getVersion();				
				
			} else if (element instanceof PolicyTemplate) {
				PolicyTemplate el = (PolicyTemplate) element;
				version = el.getVersion();				
				
			} else if (element instanceof ScriptModule) {
				ScriptModule el = (ScriptModule) element;
				version = el.getVersion();
				
			} else if (element instanceof ResourceElement) {
				ResourceElement el = (ResourceElement) element;
				version = el.getVersion();
			}
			
			if(version == null || version.equals("") || version.equals("0.0.0")) {
				return true;
			}
		}
		return !java.util.Arrays.equals(currentSignature, lastContentSignature);
	}

	public static Collection<IVersionable> getLocallyModifiedElements(Collection<?> elements) {

		Collection<IVersionable> locallyModifiedElements = new Vector<IVersionable>();

		Iterator<?> iter = elements.iterator();
		while (iter.hasNext()) {
			Object currentElement = iter.next();
			// Every entry must be an IVersionable, or the cast throws. Matches keep the input
			// order.
			if (isLocallyModified((IVersionable) currentElement)) {
				locallyModifiedElements.add((IVersionable) currentElement);
			}
		}
		return locallyModifiedElements;
	}

	/**
	 * Generates a nextVersion based on the current one and the version part to increment
	 */
	private static String nextVersion(String currentVersion, VersionHistory.Part versionType) {
		
		String[] versions = { "0", "0", "0" };
		
		// An empty version is treated as "0.0.0".
		if(currentVersion.length() == 0) {
			currentVersion = "0.0.0";
		}
		
		if (currentVersion != null) {
			versions = currentVersion.replace('.', ':').split(":");
		}
		
		// Parts after the incremented one are reset. For example, "1.4.7" with a versionCode of 1
		// resets index 2 to "0", then increments index 1 to 5, giving "1.5.0".
		for (int i = 2; i > versionType.versionCode; i--) {
			versions[i] = "0";
		}

		int newVer = Integer.parseInt(versions[versionType.versionCode]) + 1;
		versions[versionType.versionCode] = Integer.toString(newVer);

		return versions[0] + "." + versions[1] + "." + versions[2]; 
	}
	
	
	/**
	 * Collects every element of five types without checking whether they are modified. Types for
	 * which the factory returns null are skipped.
	 */
	public static Collection<IVersionable> getAllCanBeLocallyModifiedElement(IVSOFactory factory) throws RemoteException, DunesServerException {

		Collection<IVersionable> locallyModifiedElements = new Vector<IVersionable>();

		Collection<IVersionable> workflows = factory.findAll("Workflow");
		Collection<IVersionable> wv = factory.findAll("WebView");
		Collection<IVersionable> sm = factory.findAll("ScriptModule");
		Collection<IVersionable> re = factory.findAll("ResourceElement");
		Collection<IVersionable> pt = factory.findAll("PolicyTemplate");

		if(workflows != null) {
			locallyModifiedElements.addAll(workflows);
		}
		if(wv != null) {
			locallyModifiedElements.addAll(wv);
		}
		if(sm != null) {
			locallyModifiedElements.addAll(sm);
		}
		if(re != null) {
			locallyModifiedElements.addAll(re);
		}
		if(pt != null) {
			locallyModifiedElements.addAll(pt);
		}
		
		return locallyModifiedElements;
	}
	
	
	public static void incrementVersion(IVSOFactoryClient factory, IVersionable item, String comment, String username,
			VersionHistory.Part typeVersion) throws RemoteException, DunesServerException {
		String nextVersion;
		// An unversioned item starts from "0.0.0". Otherwise the history decides the next version,
		// and only without a history is the item's own version incremented.
		if (item.getVersion() == null) {
			nextVersion = nextVersion("0.0.0", typeVersion);
		} else if (item.getVersionHistory() != null) {
			nextVersion = item.getVersionHistory().getNextVersion(typeVersion);
		} else {
			nextVersion = nextVersion(item.getVersion(), typeVersion);
		}
		
		// The version is set on the item before the history is built, so that
		// saveVersionableElement finds the matching history item through findVersion.
		item.setVersion(nextVersion);

		VersionHistory history = ch.dunes.model.dunes.VersionHistoryHelper.incrementVersion(item, nextVersion, comment, username);

		// saves the element together with its version history
		saveVersionableElement(item, factory, history);
	}
}
