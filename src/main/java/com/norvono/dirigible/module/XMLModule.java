/*
 * Keeps records as elements of an in-memory DOM document and changes them while keeping their past
 * state. Inserts stamp each record as active with a start time and an open end. Modifications can
 * leave a history copy and swap in a rebuilt element. Removals either replace matches with an
 * inactive copy or delete them. The node-level overloads only edit the Document; the overloads
 * taking a bundle name then write a whole root document to the resolved resource, so the edit must
 * come before the write for it to be stored. Search hands off to XMLSource.
 */
package com.norvono.dirigible.module;

import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Config;
import com.norvono.dirigible.gear.xml.XMLBase;
import com.norvono.dirigible.hold.xml.XMLSource;
import com.norvono.dirigible.instrument.DataBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract class whose helpers are static for subclasses to call; only search needs an instance.
 */
public abstract class XMLModule extends BaseModule {

    /**
     * Stores an insert by serializing the whole root document to the resource that XMLSource
     * resolves from the bundle name and resource name.
     */
    protected static void build(String DATA_RESOURCE_BUDDLE, String dataResource, Document rootDocument,
            Object[] oldData, Node newData, List<Object[]> currentList, List<Object[]> indexList, List<Object[]> sortList,
            Map<String, String> calcFromCodes, Map<String, String> calcToCodes)
                    throws Exception {
            XMLBase.write(rootDocument, XMLSource.getInstance().getDataResource(DATA_RESOURCE_BUDDLE, dataResource));
    }
    
    protected static Node build(Document dataDoc, String dataResource, String userId, String dateTime, String dateAccuracy,
            String domTagName, String idTagName, String[] tagNames, Map<String, Object> nodeParams) throws Exception {
        checkBuilder(nodeParams, userId, dateTime, dateAccuracy);
        nodeParams.put("IS_ACTIVE", Boolean.TRUE.toString());
        // START_DATE is filled only when absent or empty, so a start value the caller supplies
        // survives; END_DATE "0" marks the record as still open.
        if (nodeParams.get("START_DATE") == null || String.valueOf(nodeParams.get("START_DATE")).length() <= 0) {
            nodeParams.put("START_DATE", String.valueOf(System.currentTimeMillis()));
        }
        nodeParams.put("END_DATE", "0");
        NodeList nodes = dataDoc.getElementsByTagName(domTagName);
        // Only the first element named domTagName becomes the parent; with none the insert fails
        // with RecordIsLost and an empty first argument.
        if (nodes.getLength() > 0) {
            Node parNode = nodes.item(0);
            Node elNode = XMLSource.getInstance().buildData(dataDoc, idTagName, tagNames, nodeParams);
            parNode.appendChild(elNode);
            return elNode;
        } else {
            throw new BaseException("", "com.norvono.dirigible.module.RecordIsLost");
        }
    }

    /**
     * Stores a modification the same way, by writing the whole root document to the resolved
     * resource.
     */
    protected static void modify(String DATA_RESOURCE_BUDDLE, String dataResource, Document rootDocument,
            Object[] historyData, Object[] newData, List<Object[]> currentList, List<Object[]> indexList,
            List<Object[]> sortList, Map<String, String> calcFromCodes, Map<String, String> calcToCodes)
                    throws Exception {
            XMLBase.write(rootDocument, XMLSource.getInstance().getDataResource(DATA_RESOURCE_BUDDLE, dataResource));
    }
    
    protected static Object[] modify(Document dataDoc, String dataResource, String userId, String dateTime,
            String dateAccuracy, String domTagName, String idTagName, String[] tagNames, Map<String, Object> nodeParams,
            Object[] uniques, String[] queryTagName, String[] queryTagValue) throws Exception {
        checkBuilder(nodeParams, userId, dateTime, dateAccuracy);
        NodeList nodes = dataDoc.getElementsByTagName(idTagName);
        Node currentNode = null;
        boolean isFound = false;
        for (int i = 0; i < nodes.getLength(); i++) {
            currentNode = nodes.item(i);
            NodeList childNodes = currentNode.getChildNodes();
            // Holds the names of query tags whose text matched; the contains guard stops a
            // repeated child from counting twice, so the size reaches queryTagName.length only
            // when each query tag matched.
            List<String> check = new ArrayList<String>();
            for (int j = 0; j < childNodes.getLength(); j++) {
                if (Node.ELEMENT_NODE == childNodes.item(j).getNodeType()) {
                    for (int k = 0; k < queryTagName.length; k++) {
                        if (queryTagName[k].equals(childNodes.item(j).getNodeName())) {
                            if (childNodes.item(j).getFirstChild().getNodeValue().equals(queryTagValue[k])
                                    && !check.contains(queryTagName[k])) {
                                check.add(queryTagName[k]);
                            }
                        }
                    }
                }
            }
            // First node carrying all query values wins; if none does, the record is lost and
            // no other node is touched.
            if (check.size() == queryTagName.length) {
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            throw new BaseException(dataResource + "::" + DataBase.getIdentifier(queryTagValue), "com.norvono.dirigible.module.RecordIsLost");
        }
        Node curNode = null;
        // The history values fill any tag the caller left empty, and their CODE becomes
        // CHANGE_FROM on the new record.
        Map<String, Object> histNodeParams = buildHistory(userId, dataResource, tagNames, uniques);
        // The history copy is appended beside the found node only when checkHistory agrees;
        // otherwise curNode stays null in the result.
        if (checkHistory(tagNames)) {
            curNode = XMLSource.getInstance().buildData(dataDoc, idTagName, tagNames, histNodeParams);
            currentNode.getParentNode().appendChild(curNode);
        }
        Map<String, Object> newNodeParams = new HashMap<String, Object>();
        for (int i = 0; i < tagNames.length; i++) {
            // A supplied value wins only if it is non-null and non-empty; for example an empty
            // NAME falls back to the history value.
            if (nodeParams.get(tagNames[i]) != null && String.valueOf(nodeParams.get(tagNames[i])).length() > 0) {
                newNodeParams.put(tagNames[i], nodeParams.get(tagNames[i]));
            } else {
                newNodeParams.put(tagNames[i], histNodeParams.get(tagNames[i]));
            }
        }
        // Query values are written last, so they override anything supplied for the same tag and
        // the record keeps its key.
        for (int i = 0; i < queryTagName.length; i++) {
            newNodeParams.put(queryTagName[i], queryTagValue[i]);
        }
        newNodeParams.put("CHANGE_FROM", histNodeParams.get("CODE"));
        // build stamps the new record active and appends it under the first domTagName element;
        // replaceChild then moves it into the old node's place, because DOM detaches a node
        // already in the tree before inserting it.
        Node newNode = build(dataDoc, dataResource, userId, dateTime, dateAccuracy, domTagName, idTagName, tagNames,
                newNodeParams);
        currentNode.getParentNode().replaceChild(newNode, currentNode);
        // The result holds the history node or null, the identifier built from the query values,
        // and the new node.
        return new Object[] { curNode, DataBase.getIdentifier(queryTagValue), newNode };
    }
    
    /**
     * Stores a removal by writing the whole root document to the resolved resource.
     */
    protected static void remove(String DATA_RESOURCE_BUDDLE, String dataResource, Document rootDocument,
            Object[] historyData, Object[] removeData, List<Object[]> currentList, List<Object[]> indexList,
            List<Object[]> sortList, Map<String, String> calcFromCodes, Map<String, String> calcToCodes)
                    throws Exception {
            XMLBase.write(rootDocument, XMLSource.getInstance().getDataResource(DATA_RESOURCE_BUDDLE, dataResource));
    }
    
    /**
     * Each query value is a comma-separated list, and every node whose children match an item of
     * each list is removed or closed.
     */
    protected static Object[] remove(Document dataDoc, String dataResource, String domTagName, String idTagName,
            String[] tagNames, String userId, String[] queryTagName, String[] queryTagValue)
            throws Exception {
        NodeList nodes = dataDoc.getElementsByTagName(idTagName);
        List<Node> removeNodes = new ArrayList<Node>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // The scan stops once every query value is empty, so an all-empty query removes
            // nothing.
            boolean isFinish = true;
            for (int j = 0; j < queryTagValue.length; j++) {
                if (queryTagValue[j].length() > 0) {
                    isFinish = false;
                    break;
                }
            }
            if (isFinish) {
                break;
            }

            Node category = nodes.item(i);
            NodeList childNodes = category.getChildNodes();
            Map<String, String> check = new HashMap<String, String>();
            for (int j = 0; j < childNodes.getLength(); j++) {
                if (Node.ELEMENT_NODE == childNodes.item(j).getNodeType()) {
                    for (int k = 0; k < queryTagName.length; k++) {
                        if (queryTagName[k].equals(childNodes.item(j).getNodeName())) {
                            // The node value must be a whole item of the comma-separated query.
                            if (("," + queryTagValue[k] + ",").indexOf("," + childNodes.item(j).getFirstChild().getNodeValue() + ",") >= 0) {
                                check.put(queryTagName[k], childNodes.item(j).getFirstChild().getNodeValue());
                            }
                        }
                    }
                }
            }
            // Unlike modify, the scan continues after a match, so several nodes can be removed.
            if (check.size() == queryTagName.length) {
                removeNodes.add(category);
                // cut the matched value out of the remaining query values
                for (int j = 0; j < queryTagName.length; j++) {
                    queryTagValue[j] = new StringBuffer(
                            queryTagValue[j].substring(0, ("," + queryTagValue[j] + ",").indexOf("," + check.get(queryTagName[j]) + ",")))
                                    .append(queryTagValue[j].substring(
                                            ("," + queryTagValue[j] + ",").indexOf("," + check.get(queryTagName[j]) + ",")
                                                    + String.valueOf(check.get(queryTagName[j])).length()))
                                    .toString();
                }
            }
        }
        List<Node> resultNodes = new ArrayList<Node>();
        for (int i = 0; i < removeNodes.size(); i++) {
            // With history on, the node is replaced in place by an inactive copy; otherwise it is
            // deleted and nothing is returned for it.
            if (checkHistory(tagNames)) {
                // Values are read in tagNames order, which buildRemove relies on when pairing them
                // by position.
                Object[] fromNodeParams = Config.loadSimpleNode(removeNodes.get(i), tagNames);
                Node newNode = XMLSource.getInstance().buildData(dataDoc, idTagName, tagNames,
                        buildRemove(userId, dataResource, tagNames, fromNodeParams));
                removeNodes.get(i).getParentNode().replaceChild(newNode, removeNodes.get(i));
                resultNodes.add(newNode);
            } else {
                removeNodes.get(i).getParentNode().removeChild(removeNodes.get(i));
            }
        }
        // Only the replacement nodes are returned, so the array is empty when history is off.
        return resultNodes.toArray();
    }
    
    /**
     * Pairs fromNodeParams[i] with tagNames[i], so the array must be at least as long as tagNames.
     */
    protected static Map<String, Object> buildRemove(String userId, String dataResource, String[] tagNames,
            Object[] fromNodeParams) throws Exception {
        Map<String, Object> nodeParams = new HashMap<String, Object>();
        for (int i = 0; i < tagNames.length; i++) {
            if ("IS_ACTIVE".equals(tagNames[i])) {
                // A removed record is inactive, whatever its flag was.
                nodeParams.put(tagNames[i], Boolean.FALSE.toString());
            } else if ("END_DATE".equals(tagNames[i])) {
                // The current time in milliseconds closes the record, replacing the "0" that build
                // stored as END_DATE.
                nodeParams.put(tagNames[i], String.valueOf(System.currentTimeMillis()));
            } else {
                nodeParams.put(tagNames[i], fromNodeParams[i]);
            }
        }
        return nodeParams;
    }
    
    /**
     * Passes every argument unchanged to XMLSource.search and returns its array.
     */
    protected Object[] search(String resourceName, Map<String, Object> nodeParams, String findMotion, String filterKey,
            int pageIndex, int pageSize, String dataLocale, String dataExpression) throws Exception {
        return XMLSource.getInstance().search(resourceName, nodeParams, findMotion, filterKey, pageIndex, pageSize,
                dataLocale, dataExpression);
    }
    
}
