/*
 * Holds one road edge: its id, its own polyline of 2D points, and a polyline for each lane. The
 * constructor and getters store and return the given list and map references without copying them.
 * Equality and hashing compare all three fields by value.
 */
package pt.unl.fct.di.novasys.sumo.edges;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class EdgeData {

	private final String edgeId;
	private final List<Vector2D> edgeShape;
	private final Map<String, List<Vector2D>> lanesShapes; // Lane ID -> Shape coordinates

	public EdgeData(String edgeId, List<Vector2D> edgeShape, Map<String, List<Vector2D>> lanesShapes) {
		this.edgeId = edgeId;
		this.edgeShape = edgeShape;
		this.lanesShapes = lanesShapes;
	}

	public String getEdgeId() {
		return edgeId;
	}

	public List<Vector2D> getEdgeShape() {
		return edgeShape;
	}

	public Map<String, List<Vector2D>> getLanesShapes() {
		return lanesShapes;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		// Comparing exact classes means a subclass instance is never equal to a plain EdgeData.
		if (o == null || getClass() != o.getClass())
			return false;
		final EdgeData edgeData = (EdgeData) o;
		if (!edgeId.equals(edgeData.edgeId))
			return false;
		if (!edgeShape.equals(edgeData.edgeShape))
			return false;
		return lanesShapes.equals(edgeData.lanesShapes);
	}

	@Override
	public int hashCode() {
		// All three fields must be non-null, or both this method and equals throw
		// NullPointerException.
		int result = edgeId.hashCode();
		result = 31 * result + edgeShape.hashCode();
		result = 31 * result + lanesShapes.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "EdgeData{" + "edgeId='" + edgeId + '\'' + ", edgeShape=" + edgeShape + ", lanesShapes=" + lanesShapes + '}';
	}

}
