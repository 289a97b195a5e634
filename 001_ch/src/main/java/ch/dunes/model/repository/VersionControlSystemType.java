/*
 * Version-control systems; its names become RepositoryLocation type strings.
 */
package ch.dunes.model.repository;

public enum VersionControlSystemType {
	SVN;
}
