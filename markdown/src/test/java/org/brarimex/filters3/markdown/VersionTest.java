/*
 * Expects Version.getVersion to equal the project.version system property, or null when that
 * property is unset.
 */
package org.brarimex.filters3.markdown;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {

	@Test
	public void versionEqualsTheBuildVersion() {
		assertEquals(System.getProperty("project.version"), Version.getVersion());
	}
}
