/*
 * Rewrites backup-set masks from an old numbering into a new one, using an array in which old
 * number i maps to entry i-1. The translated mask for each distinct input mask is cached in a map,
 * so a repeated mask skips the per-bit loop.
 */
package com.jalvelio.agentservice.indexdb;

import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BackupSetTranslator {
  private final int[] backupSetIndexMap;
  private final Map<Long, Long> backupSetMaskMap = new HashMap<Long, Long>();

  /**
   * The legacy array's first entry is dropped, so legacy[i] becomes the target of old number i;
   * for {x, 5, 7}, 1 maps to 5 and 2 maps to 7.
   */
  public static BackupSetTranslator legacyConstructor(int[] legacyBackupSetIndexMap) {
    if (legacyBackupSetIndexMap == null)
      throw new ArgumentNullException("legacyBackupSetIndexMap");
    if (legacyBackupSetIndexMap.length <= 1)
      throw new IllegalArgumentException(
          "legacyBackupSetIndexMap must contain 2 or more entries");

    return new BackupSetTranslator(Arrays.copyOfRange(legacyBackupSetIndexMap, 1,
        legacyBackupSetIndexMap.length));
  }

  public BackupSetTranslator(int[] backupSetIndexMap) {
    if (backupSetIndexMap == null)
      throw new ArgumentNullException("backupSetIndexMap");
    if (backupSetIndexMap.length == 0)
      throw new IllegalArgumentException("backupSetIndexMap must not be empty");

    // The caller's array is kept by reference, so later writes to it change the translation.
    this.backupSetIndexMap = backupSetIndexMap;
  }
  
  private int translateOldBackupSetIndex(int oldIndex, int defaultResult) {
    if (oldIndex < 1 || oldIndex > this.backupSetIndexMap.length)
      return defaultResult;

    return backupSetIndexMap[oldIndex - 1];
  }

  private long translateOldBackupSetMask(long mask) {
    if (mask == 0L)
      return 0L;
    
    Long result = backupSetMaskMap.get(mask);
    if (result != null)
      return result;
    
    long newMask = 0L;
    // Only old numbers 1 through 30 are tested; each set bit adds the mask of its translated
    // number, and numbers past the array end are translated as 0.
    for (int i=1;i<=30;i++) {
      long bit = BackupSetIdUtils.numberToMask(i, 0);
      if ((mask & bit) != 0)
        newMask |= BackupSetIdUtils.numberToMask(translateOldBackupSetIndex(i, 0), 0);
    }
    backupSetMaskMap.put(mask, newMask);
    return newMask;
  }

  public BackupSetKey translate(BackupSetKey bsk) {
    long mask = translateOldBackupSetMask(bsk.getMask());
    return BackupSetKey.createFromMask(mask);
  }
}
