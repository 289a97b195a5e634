/*
 * Reads and writes lists of attributes on the system clipboard through one shared instance.
 * Writing wraps the attributes in an AttributeSelection, which serializes them to XML at that
 * moment. Reading takes that XML back through the attribute data flavor and parses it into new
 * Attribute objects, so cached values are not carried across.
 */
package ch.dunes.model;

import ch.dunes.log.IgnoredException;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.util.Collection;
import java.util.List;

public class AttributeClipboard implements ClipboardOwner {

    private static AttributeClipboard _shared;

    private AttributeClipboard() {
    }

   /**
    * Returns null when the clipboard is empty, holds another flavor, or the transfer or parse
    * fails; the failure itself is ignored. Otherwise it returns the parsed list.
    */
   public List<Attribute> getAttributesFromClipboard() {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        
      Transferable contents = clipboard.getContents(null);
      if ((contents != null) && clipboard.isDataFlavorAvailable(AttributeSelection.attributeValueDataFlavor)) {
         try {
            String xmlContent = (String)contents.getTransferData(AttributeSelection.attributeValueDataFlavor);
            return AttributeSelection.fromXml(xmlContent);
         } catch (Exception e) {
            IgnoredException.ignore(e);
            return null;
         }
      }
      return null;
   }

   public void setAttributesToClipboard(Collection<Attribute> values) {
      AttributeSelection selection = new AttributeSelection(values);
        
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      // Registers this instance as clipboard owner. Its lostOwnership does nothing, so losing the
      // clipboard needs no cleanup.
      clipboard.setContents(selection, this);
   }

   public void setAttributesToClipboard(Attribute[] values) {
      AttributeSelection selection = new AttributeSelection(values);
        
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(selection, this);
   }

   public boolean hasAttributesInClipboard() {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    
    
      return (clipboard.isDataFlavorAvailable(AttributeSelection.attributeValueDataFlavor));
   }

   @Override
   public void lostOwnership( Clipboard clipboard, Transferable contents) {
   }

   /**
    * Creates the shared instance on the first call and returns that same instance afterwards.
    */
   public static AttributeClipboard getSharedClipboard() {
      if (_shared == null) _shared = new AttributeClipboard();
      return _shared;
   }
   
   
}
