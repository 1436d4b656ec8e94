/*
 * Holds a routing graph deserialized by Gson and answers per-node and per-edge queries about it.
 * Each node row holds scaled latitude, longitude and a third value, then one column per node
 * property; each edge row holds its node indices and a row of property values. Property columns
 * store indexes into the string values of nodeMapping or edgeMapping, and the column for each
 * named property is found lazily on first use. Access restrictions and immutable node ranges are
 * turned into lookup structures the first time they are queried.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

final class Graph
{
    @SerializedName("graphId")
    private String graphId;

    /**
     * Names the node property columns and their string values; a node's property column i sits at
     * index 3+i of its nodeData row.
     */
    @SerializedName("nodeMapping")
    private PropertyValues nodeMapping;

    @SerializedName("edgeMapping")
    private PropertyValues edgeMapping;
    @SerializedName("flagMapping")
    private String[] flagMapping;

    /**
     * Per node: [0] latitude and [1] longitude times 10^7, [2] passed through to
     * MPRouteCoordinate, then the property columns.
     */
    @SerializedName("nodeData")
    private int[][] nodeData;

    /**
     * Per edge: [0] the node indices, [1] the property values, ordered as in edgeMapping.
     */
    @SerializedName("edgeData")
    private int[][][] edgeData;

    @SerializedName("graphArea")
    private MPPolygonGeometry graphArea;

    /**
     * Each entry pairs a node index with restriction names; checkAccess turns them into a map
     * keyed by index.
     */
    @SerializedName("nodeAccess")
    AccessRestriction[] nodeAccess;

    @SerializedName("edgeAccess")
    AccessRestriction[] edgeAccess;

    HashMap nodeAccessMap;
    HashMap edgeAccessMap;

    @SerializedName("nodeLabels")
    private LabelIndexEntry[] nodeLabels;

    /**
     * Comma separated node ranges such as "3-5,8", parsed by isRestricted.
     */
    @SerializedName("immutableNodes")
    private String immutableNodes;

    void setEdgeData( final int[][][] data )
    {
        edgeData = data;
    }

    /**
     * Column positions resolved by initEdgeIndexes or initNodeIndexes; -1 means not looked up yet
     * or absent from the mapping.
     */
    private int distanceIndex = -1;
    private int contextIndex = -1;
    private int highwayIndex = -1;
    private int boundaryIndex = -1;
    private int barrierIndex = -1;
    private int waittimeIndex = -1;
    private int waittimeNodeIndex = -1;

    /**
     * Set after the first parse attempt so that invalid ranges, which leave restrictedNodes null,
     * are not parsed again.
     */
    private boolean mapRangeParsed;
    private BitSet restrictedNodes;

    final String getEdgeContext( int edgeIdx )
    {
        if( contextIndex < 0 )
        {
            initEdgeIndexes();
        }

        // Values for the context column; the edge's column holds an index into them.
        String[] propValues = edgeMapping.getValueRow(contextIndex);

        int[] props = edgeData[edgeIdx][1];

        if( contextIndex < 0 )
        {
            initEdgeIndexes();
        }

        return propValues[props[contextIndex]];
    }

    final int[][][] getEdgeData()
    {
        return edgeData;
    }

    final String getGraphId()
    {
        return graphId;
    }

    final int[][] getNodeData()
    {
        return nodeData;
    }

    final int getWaittime( int edgeIdx )
    {
        int[] props = edgeData[edgeIdx][1];

        if( waittimeIndex < 0 )
        {
            initEdgeIndexes();
        }

        // Returns the raw column value; unlike highway or context it is not looked up in
        // edgeMapping.
        return props[waittimeIndex];
    }

    String getBarrier( int nodeIdx )
    {
        if( barrierIndex < 0 )
        {
            initNodeIndexes();
        }

        String[] propValues = nodeMapping.getValueRow(barrierIndex);

        // An empty value row means no barrier strings exist, so an empty string is returned
        // without reading the node row.
        if ( propValues.length > 0 )
        {
            if( barrierIndex < 0 )
            {
                initNodeIndexes();
            }

            // Node properties start after the three coordinate columns, hence the offset of 3.
            return propValues[nodeData[nodeIdx][3+barrierIndex]];
        }
        return "";
    }

    /**
     * Tests whether a point is inside the graph's area.
     * @return true if the point is inside the graph's area, otherwise false
     */
    boolean isInGraphArea( MPPoint point )
    {
        // False when no area is loaded or its coordinate array is empty, before containment is
        // tested.
        return graphArea != null && graphArea.mCoordinates.length > 0 && graphArea.isInside( point.getLatLng() );
    }

    float getDistance( int edgeIdx )
    {
        int[] props = edgeData[edgeIdx][1];

        if( distanceIndex < 0 )
        {
            initEdgeIndexes();
        }

        // Distance is stored in thousandths, e.g. 12345 becomes 12.345f.
        return( props[distanceIndex] * 0.001f );
    }

    String getHighway( int edgeIdx )
    {
        if( highwayIndex < 0 )
        {
            initEdgeIndexes();
        }

        String[] propValues = edgeMapping.getValueRow(highwayIndex);

        int[] props = edgeData[edgeIdx][1];

        if( highwayIndex < 0 )
        {
            initEdgeIndexes();
        }

        // The column holds an index into the value row, e.g. a stored 2 returns the highway row's
        // third string.
        return propValues[props[highwayIndex]];
    }

    int[] getEdgeNodes( int edgeIdx )
    {
        return( edgeData[edgeIdx][0] );
    }

    /**
     * Returns null for a null or empty array; if two entries share an index, the later one wins.
     */
    final Map<Integer,List<String>> buildRestrictionMap(AccessRestriction[] restrictions)
    {
        if (restrictions == null || restrictions.length < 1)
        {
            return null;
        }

        HashMap<Integer,List<String>> ret = new HashMap<>(restrictions.length);
        for ( AccessRestriction p: restrictions )
        {
            ret.put(p.index, p.restrictions);
        }
        return ret;
    }

    /**
     * Matches mapping names exactly; if a name repeats, the last column wins, and unknown names
     * are ignored.
     */
    private void initEdgeIndexes()
    {
        String[] propList = edgeMapping.getProperties();
        int len = propList.length;
        for( int i=0; i<len; ++i )
        {
            switch( propList[i] )
            {
                case "distance":
                    distanceIndex = i;
                    break;
                case "highway":
                    highwayIndex = i;
                    break;
                case "waittime":
                    waittimeIndex = i;
                    break;
                case "context":
                    contextIndex = i;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only when the edge has an entry in edgeAccess and one of the user's restrictions
     * appears in that entry. A null user list counts as having no restrictions.
     */
    final boolean isEdgeBlocked( int edgeIdx, List<String> userRestrictions )
    {
        return checkAccess(edgeAccess, edgeAccessMap, edgeIdx, userRestrictions );
    }

    private boolean checkAccess(AccessRestriction[] accessArray, Map<Integer, List<String>> accessMap, int index, List<String> userRestrictions)
    {
        if (accessArray == null)
        {
            return false;
        }

        if( accessMap == null )
        { // Build restriction map
            accessMap = buildRestrictionMap(accessArray);
        }

        if( accessMap == null )
        {
            return false;
        }

        // Blocked as soon as any one user restriction is listed for this index; the order of user
        // restrictions does not matter.
        List<String> edgeRestrictionList = accessMap.get( index );
        if (edgeRestrictionList != null)
        {
            if( userRestrictions != null )
            {
                for( String restriction : userRestrictions )
                {
                    if (edgeRestrictionList.contains(restriction))
                    {
                        return true;
                    }
                }
            }
        }

        // An index with no access entry, or an entry none of the user's restrictions hit, is not
        // blocked.
        return false;
    }

    private int getBoundaryIndex()
    {
        if( boundaryIndex < 0 )
        {
            initNodeIndexes();
        }

        return boundaryIndex;
    }

    /**
     * Positions found here are relative to the property columns, so readers add 3.
     */
    private void initNodeIndexes()
    {
        String[] propList = nodeMapping.getProperties();
        int len = propList.length;
        for( int i=0; i<len; ++i )
        {
            switch( propList[i] )
            {
                case "barrier":
                    barrierIndex = i;
                    break;
                case "boundary":
                    boundaryIndex = i;
                    break;
                case "waittime":
                    waittimeNodeIndex = i;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On first use, parses the comma separated node ranges ("a-b" or "a") in immutableNodes into
     * 'restrictedNodes'. Returns true if the ranges were parsed and the node is not among them;
     * if no ranges are available, returns false.
     */
    final boolean isRestricted( final int nodeIdx )
    {
        if( restrictedNodes == null )
        {
            if ( immutableNodes != null && !mapRangeParsed )
            {
                int nrTokens = -1;
                BitSet bs = new BitSet();

                try
                {
                    StringTokenizer st = new StringTokenizer( immutableNodes, "," );
                    nrTokens = 0;

                    // Each token must be "a" or "a-b" with 0 <= a <= b; e.g. "3-5,8" sets bits 3,
                    // 4, 5 and 8 and counts 2 tokens.
                    while ( st.hasMoreTokens() && nrTokens >= 0 )
                    {
                        String token = st.nextToken();
                        String[] subRange = token.split( "-" );
                        int tokenStart;
                        int tokenEnd;

                        switch ( subRange.length )
                        {
                            case 2:
                                tokenStart = Integer.parseInt( subRange[0] );
                                tokenEnd = Integer.parseInt( subRange[1] );
                                break;
                            case 1:
                                tokenStart = Integer.parseInt( subRange[0] );
                                tokenEnd = tokenStart;
                                break;
                            default:
                                tokenStart = tokenEnd = -1;
                                break;
                        }

                        // Rejects a negative or reversed range, a token with more than one dash,
                        // and "3-", which split turns into a single part.
                        if ( tokenStart < 0 || tokenStart > tokenEnd || token.endsWith( "-" ) )
                        {
                            nrTokens = -1;
                            break;
                        }

                        ++nrTokens;

                        for ( int i = tokenStart; i <= tokenEnd; ++i )
                        {
                            bs.set( i );
                        }
                    }

                }
                catch ( Exception ex )
                {
                    // Non-numeric parts, including the empty part of "-3", end up here and mark
                    // the whole string invalid.
                    nrTokens = -1;
                    MPDebugLog.LogE( "q0", "Really, REALLY disappointed in your rangeString: " + immutableNodes );
                }

                // Keeps the set for an empty string or at least one valid token; an invalid token,
                // or a string of only commas, gives null. E.g. with "3-5,8", node 4 returns false
                // and node 6 true; with "" every node returns true.
                restrictedNodes = ( nrTokens == 0 && immutableNodes.isEmpty() ) || ( nrTokens > 0 && !immutableNodes.isEmpty() ) ? bs : null;
                mapRangeParsed = true;
            }

        }

        return( restrictedNodes != null ? !restrictedNodes.get(nodeIdx) : false );
    }

    final boolean isNodeBlocked( int nodeIdx, List<String> userRestrictions )
    {
        // Uses nodeAccessMap once getNodeRestrictions has filled it; until then checkAccess builds
        // a map from nodeAccess.
        return checkAccess(nodeAccess, (Map<Integer, List<String>>) nodeAccessMap, nodeIdx, userRestrictions );
    }

    final boolean hasImmutableNodes()
    {
        return immutableNodes != null;
    }

    @Override
    protected final void finalize() throws Throwable
    {
        super.finalize();
    }

    final int getNodeBoundary( int nodeIdx )
    {
        // Same column layout as getBarrier: three coordinate columns, then the boundary property.
        return( nodeData[nodeIdx][3+getBoundaryIndex()] );
    }

    final String getNodeBoundaryLabel(int nodeIdx)
    {
        String[] propValues = nodeMapping.getValueRow(getBoundaryIndex());

        if ( propValues.length > 0 )
        {
            return propValues[ nodeData[nodeIdx][3+getBoundaryIndex()] ];
        }
        return "";
    }

    final MPRouteCoordinate getNodeCoordinate( int nodeIdx )
    {
        // 10e-8 equals 1e-7, undoing the stored scaling, e.g. 556789012 becomes 55.6789012.
        return( new MPRouteCoordinate( (double)nodeData[nodeIdx][0] * 10e-8, (double)nodeData[nodeIdx][1] * 10e-8, nodeData[nodeIdx][2] ) );
    }

    /**
     * Linear scan that uses the first entry matching nodeIdx. Returns null when no entry matches or
     * nodeLabels is null.
     */
    final HashMap<String, String> getNodeLabels( int nodeIdx )
    {
        HashMap<String,String> labels = null;

        if( nodeLabels != null )
        {
            for( LabelIndexEntry ent : nodeLabels )
            {
                if( ent.index == nodeIdx )
                {
                    labels = ent.labels;
                    break;
                }
            }
        }

        return labels;
    }

    final List<String> getNodeRestrictions( int nodeIdx )
    {
        if (nodeAccess == null)
        {
            return null;
        }

        if( nodeAccessMap == null )
        { // Build restriction map
            // Cached in nodeAccessMap, so later calls and isNodeBlocked reuse this map.
            nodeAccessMap = (HashMap) buildRestrictionMap(nodeAccess);
        }

        if( nodeAccessMap == null )
        {
            return null;
        }

        // Null when the node has no restriction entry.
        return (List<String>) nodeAccessMap.get(nodeIdx);
    }

    /**
     * Returns the waittime for a node.
     */
    final int getNodeWaittime(int nodeIdx)
    {
        int[] props = nodeData[nodeIdx];

        if( waittimeNodeIndex < 0 )
        {
            initNodeIndexes();
        }

        // Returns the stored number itself, not an index into nodeMapping values as getBarrier
        // does.
        return props[3+waittimeNodeIndex];
    }
}
