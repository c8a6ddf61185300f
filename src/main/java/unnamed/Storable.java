/*
 * A one-method contract: an implementation writes its own state through the given BlockSerializer.
 */
package unnamed;

/**
 * An object that writes itself to a BlockSerializer.
 */
public interface Storable {
	void writeTo(BlockSerializer writer);
}
