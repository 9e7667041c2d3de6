/*
 * Reads a backup set XML file into a value of type T that the caller's parse function builds, and
 * returns the caller's fallback value when the file is absent or cannot be read or parsed. After
 * parsing, the root element's version attribute is checked against a fixed array of upgrade
 * transforms. Depending on that check, the parse function receives either the file's own root or a
 * new, empty "selection" root. The loader holds no state between calls beyond the file and
 * transforms set at construction, so it can be called repeatedly.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.google.common.base.Function;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

class BackupSetXmlLoader<T> {
   private static final Logger log = LoggerFactory.getLogger(BackupSetXmlLoader.class);
   private final File backupSetXmlFile;
   private final BackupSetUpgradeTransform[] transforms;

   BackupSetXmlLoader(File backupSetXmlFile) {
      // One transform is registered, and upgrade checks the transforms in array order.
      this.transforms = new BackupSetUpgradeTransform[]{new BackupSetUpgradeTransformVersion6()};
      this.backupSetXmlFile = backupSetXmlFile;
   }

   /**
    * Only IOException and DocumentException are turned into defaultIfError; runtime exceptions
    * thrown by parseFunc or by BackupSetVersion.parse reach the caller.
    */
   public T load(Function<Element, T> parseFunc, T defaultIfError) {
      if (!this.backupSetXmlFile.exists()) {
         return defaultIfError;
      } else {
         try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(this.backupSetXmlFile))) {
            SAXReader reader = new SAXReader();
            try {
               // backup set files never need external entities
               reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
               reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException featureException) {
               // A failure here is only logged, and the read goes ahead with the reader's default
               // entity settings.
               log.warn("Could not disable external entities for backup set parsing", featureException);
            }
            Document doc = reader.read(in);
            Element root = doc.getRootElement();
            // A root without a version attribute is treated as version "0".
            String versionString = root.attributeValue("version", "0");
            BackupSetVersion version = BackupSetVersion.parse(versionString);
            Element upgradedRoot = this.upgrade(version, root);
            return parseFunc.apply(upgradedRoot);
         } catch (IOException | DocumentException parseException) {
            if (parseException instanceof InterruptedIOException) {
               // Restores the interrupt flag that the blocked read consumed, so callers can still
               // see that the thread was interrupted.
               Thread.currentThread().interrupt();
            }

            log.error("Error parsing backup set file: " + this.backupSetXmlFile.getAbsolutePath(), parseException);
            return defaultIfError;
         }
      }
   }

   private Element upgrade(BackupSetVersion sourceVersion, Element sourceRoot) {
      for (BackupSetUpgradeTransform transform : this.transforms) {
         // Both the transform's upgrade version and its minimum version must compare below the
         // source version; the first transform that matches ends the loop with an empty root. If
         // none match, the original root is returned untouched.
         if (transform.getUpgradeVersion().compareTo(sourceVersion) < 0 && transform.getMinimumVersion().compareTo(sourceVersion) < 0) {
            return this.createEmptyBackupSet();
         }
      }

      return sourceRoot;
   }

   private Element createEmptyBackupSet() {
      // The empty root lives in a new document with version "0" and no children.
      Document root = DocumentHelper.createDocument();
      Element selection = root.addElement("selection");
      selection.addAttribute("version", "0");
      return selection;
   }
}
