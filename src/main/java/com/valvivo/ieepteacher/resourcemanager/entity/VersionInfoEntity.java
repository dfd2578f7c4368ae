/*
 * Holds the server's resource package version, read from JSON as a float.
 */
package com.valvivo.ieepteacher.resourcemanager.entity;

/**
 * 资源包版本信息
 */
public class VersionInfoEntity {
	private float resourcever;

	public float getResourcever() {
		return resourcever;
	}
}
