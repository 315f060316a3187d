import java.util.Vector;

public final class PathFinder {

    private GameScreen world;
    private Actor actor;
    private PathNode[][] nodes;
    /**
     * Both lists are reused across calls and cleared at the start. Node fields keep old values
     * until a node is opened again.
     */
    private Vector openList = new Vector();
    private Vector closedList = new Vector();

    public PathFinder(GameScreen world, Actor actor) {
        this.world = world;
        this.actor = actor;
        // One node per map cell, indexed [column][row]. The byte loop counters require columns and
        // rows to be at most 127, or the counters wrap.
        this.nodes = new PathNode[this.world.map.columns][this.world.map.rows];
        for (byte x = 0; x < this.world.map.columns; x++) {
            for (byte y = 0; y < this.world.map.rows; y++) {
                this.nodes[x][y] = new PathNode(this, x, y);
            }
        }
    }

    /**
     * A best-first search over the four orthogonal neighbors. It returns cells from the end back
     * toward the start, excluding the start. Example: start (2,2) to end (4,2) gives
     * {{4,2},{3,2}}. start equal to end gives an empty array. No route gives null.
     */
    public final int[][] findPath(int startX, int startY, int endX, int endY) {
        // Clear the node lists
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        // Mark the start node and give it its estimate
        PathNode startNode;
        (startNode = this.nodes[startX][startY]).cost = 0;
        // The estimate is the Manhattan distance in cells, while each step costs 16, so it never
        // overestimates. A cast to byte wraps distances above 127.
        startNode.estimate = (byte)(Math.abs(startNode.x - endX) + Math.abs(startNode.y - endY));
        startNode.total = startNode.cost + startNode.estimate;
        // The start node is its own parent; the path walk stops at a self-parented node.
        startNode.parent = startNode;
        // Add the start node to the open list
        this.openList.addElement(startNode);
        // Default not found path
        int[][] path = null;
        // All 4 directions
        int[][] directions = new int[][]{{0, -1}, {-1, 0}, {1, 0}, {0, 1}
        };
        byte dir;
        try {
            do {
                // Find the minimum cost node in the open list
                Vector candidates = this.openList;
                // Strict comparison means ties keep the node that was added earliest.
                int lowest = 2147483647;
                PathNode best = null;
                for (int i = 0; i < candidates.size(); i++) {
                    int total = ( (PathNode)candidates.elementAt(i)).total;
                    if (lowest > total) {
                        best = ( (PathNode)candidates.elementAt(i));
                        lowest = total;
                    }
                }
                // Move it to the closed list
                PathNode current = best;
                this.openList.removeElement(current);
                this.closedList.addElement(current);
                dir = 0;
                // Now check the neighboring 4 cells
                while (dir < directions.length) {
                    // Check and discard nodes that are out of the map bounds
                    if (current.y + directions[dir][1] > 0 &&
                        current.y + directions[dir][1] <= this.world.map.rows - 2 &&
                        current.x + directions[dir][0] > 0 &&
                        current.x + directions[dir][0] <= this.world.map.columns - 2) {
                        // Get the node on one of the 4 positions
                        PathNode neighbor = this.nodes[current.x + directions[dir][0]][current.y + directions[dir][1]];
                        // Check and discard nodes that are in the closed list
                        if (this.closedList.contains(neighbor)) {
                            ;
                        }
                        // Check if the actor can move on it
                        else {
                            Rect rect;
                            // Get actor frame rectangle
                            int cellX = neighbor.x * TileMap.tileWidth + (rect = Animation.getFrameRegion(
                                this.world.walkAnim(this.actor),
                                this.actor.animSequence, this.actor.animFrame)).x;
                            int cellY = neighbor.y * TileMap.tileHeight + rect.y;
                            if (this.world.checkCollision(cellX, cellY, rect.width, rect.height, this.actor) !=
                                0) {
                                ;
                            }
                            // If all above is false, check the nodes
                            else {
                                // Get diagonal and orthogonal costs
                                int cost = current.cost;
                                // Diagonal if both are not 0
                                if (directions[dir][0] == 0 || directions[dir][1] == 0) {
                                    cost += 16;
                                }
                                else {
                                    cost += 32;
                                }
                                // If node not in open list, add it
                                if ( !this.openList.contains(neighbor)) {
                                    this.openList.addElement(neighbor);
                                    // Set parent
                                    neighbor.parent = current;
                                    // Set cost for this node
                                    neighbor.cost = cost;
                                    // Set the estimate
                                    neighbor.estimate = (byte)(Math.abs(neighbor.x - endX) +
                                        Math.abs(neighbor.y - endY));
                                    // Set the total
                                    neighbor.total = neighbor.cost + neighbor.estimate;
                                }
                                // If node already in open list, check the values
                                else if (cost < neighbor.cost) {
                                    // New parent
                                    neighbor.parent = current;
                                    // Set cost for this node
                                    neighbor.cost = cost;
                                    // Set the estimate
                                    neighbor.estimate = (byte)(Math.abs(neighbor.x - endX) +
                                        Math.abs(neighbor.y - endY));
                                    // Set the total
                                    neighbor.total = neighbor.cost + neighbor.estimate;
                                }

                            }

                        }
                    }
                    // Next direction
                    dir++;
                }
                // The goal is checked after its neighbors are expanded, then parent links are
                // followed back to the start.
                if (current.x == endX && current.y == endY) {
                    // Create two vectors of x and y nodes
                    Vector xs = new Vector();
                    Vector ys = new Vector();
                    while (current.x != startX || current.y != startY) {
                        if (current.parent == current) {
                            break;
                        }
                        xs.addElement(new Integer(current.x));
                        ys.addElement(new Integer(current.y));
                        current = current.parent;
                    }
                    path = new int[xs.size()][2];
                    for (int i = 0; i < xs.size(); i++) {
                        path[i][0] = ( (Integer)xs.elementAt(i)).intValue();
                        path[i][1] = ( (Integer)ys.elementAt(i)).intValue();
                    }
                    break;
                }
            }
            while ( !this.openList.isEmpty());
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return path;
    }

}
