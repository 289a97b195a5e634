/*
 * Repository states, carried in DiffDelta and returned by status.
 */
package ch.dunes.model.repository;

public enum Status {
	Unknown,
	NeedsUpdate,
	Modified,
	NeedsMerge
}
