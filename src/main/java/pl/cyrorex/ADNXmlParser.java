/*
 * Parses the first iLen bytes of a buffer as XML and returns the one element with the given tag.
 * It returns null when the tag is missing or repeated, or when parsing fails, and a failure logs
 * the raw text.
 */
package pl.cyrorex;

import android.util.Log;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//-----------------------------------------------------------------------------
public class ADNXmlParser {
//-----------------------------------------------------------------------------

   //-----------------------------------------------------------------------------
   static Element parse(byte[] abData, int iLen, String sRootTag) {
      //-----------------------------------------------------------------------------
      try {
            DocumentBuilderFactory oDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
         ByteArrayInputStream oInputStream = new ByteArrayInputStream(abData, 0, iLen);
         DocumentBuilder oDocumentBuilder = oDocumentBuilderFactory.newDocumentBuilder();
         Document oDocument = oDocumentBuilder.parse(oInputStream);
         // The search covers the whole document, not only the root element.
         NodeList oRootList = oDocument.getElementsByTagName(sRootTag);
         // Exactly one match is required; two or more matches return null just like none.
         if (oRootList.getLength() == 1) {
            return (Element)oRootList.item(0);
         }
      } catch (Exception ex) {
         Log.d("aidondebug", "xml parse error XML="+new String(abData,0,iLen));
         return null;
      }
      return null;
   }

   //-----------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
