/*
 * Counts added files by SCM token and file extension, then turns each count into an
 * AddMaterialsEvent. addFile bumps a counter in a map keyed by the token and extension pair.
 * getIterator later walks that map and builds a new event per pair, stamped with the client name
 * given to the constructor.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.ccollab.datamodel.ProductView;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.commons.ObjectUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class AddMaterialsStatistic {

    private ProductView collaboratorClient;

    private Map<AddMaterialsStatisticKey, Integer> filesStatistic = new HashMap<>();


    public AddMaterialsStatistic(ProductView collaboratorClient) {
        this.collaboratorClient = collaboratorClient;
    }

    public void addFile(IScmSystem scmSystem, String filePath) {
        // A null SCM system counts under NoneSystem.INSTANCE's token, and a null path becomes "".
        // getExtension then gives "java" for "src/Main.java" and "" for "Makefile" and keeps case,
        // so "A.JAVA" and "b.java" are counted apart.
        String scmToken = ObjectUtils.defaultIfNull(scmSystem, NoneSystem.INSTANCE).getToken();
        String fileFormat = FilenameUtils.getExtension(StringUtils.defaultIfEmpty(filePath, ""));

        AddMaterialsStatisticKey key = new AddMaterialsStatisticKey(
                scmToken,
                fileFormat);

        // A new key starts at 1; a key already at 2 becomes 3.
        int filesCount = 1;
        if (filesStatistic.containsKey(key)) {
            int previousFilesCount = filesStatistic.get(key);
            filesCount += previousFilesCount;
        }

        filesStatistic.put(key, filesCount);
    }

    Iterator<AddMaterialsEvent> getIterator() {

        return new Iterator<AddMaterialsEvent>() {

            // Backed by the live map, so adding a file with a new key during iteration makes next
            // throw ConcurrentModificationException; the order follows the HashMap, not the order
            // files were added.
            private Iterator<Map.Entry<AddMaterialsStatisticKey, Integer>> iterator = filesStatistic.entrySet().iterator();


            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public AddMaterialsEvent next() {
                Map.Entry<AddMaterialsStatisticKey, Integer> entry = iterator.next();

                AddMaterialsEvent event = new AddMaterialsEvent();
                // Without a client the token keeps its default empty string.
                if (collaboratorClient != null) {
                    event.setCollaboratorClientToken(collaboratorClient.getName());
                }
                event.setScmToken(entry.getKey().getScmToken());
                event.setFileFormat(entry.getKey().getFileFormat());
                event.setFileCount(entry.getValue());

                return event;
            }
        };
    }

    static class AddMaterialsStatisticKey {

        private String scmToken;

        private String fileFormat;


        public AddMaterialsStatisticKey(String scmToken, String fileFormat) {
            // Nulls become "" so equals and hashCode can use both fields without null checks.
            this.scmToken = ObjectUtils.defaultIfNull(scmToken, "");
            this.fileFormat = ObjectUtils.defaultIfNull(fileFormat, "");
        }

        public String getScmToken() {
            return scmToken;
        }

        public String getFileFormat() {
            return fileFormat;
        }


        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (! (obj instanceof AddMaterialsStatisticKey)) {
                return false;
            }

            AddMaterialsStatisticKey key = (AddMaterialsStatisticKey)obj;

            return
                    getScmToken().equals(key.getScmToken()) &&
                    getFileFormat().equals(key.getFileFormat());
        }

        @Override
        public int hashCode() {
            return getScmToken().hashCode() * getFileFormat().hashCode();
        }
    }
}
