/*
 * Runs the Windows shared-folder handler on local temporary folders. It creates a destination and
 * copies an old folder's tree into it, then deletes the source. It also checks that a copy into a
 * location that cannot be created throws, and that the builder rejects a null destination or one
 * without a URI.
 */
package com.sap.businessone.sld.sharedFolder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedFolderHandlerTest {

	@TempDir
	Path dir;

	/**
	 * Only the URI is set, from the local path's string form.
	 */
	private static SharedFolderDestination destination(Path path) {
		SharedFolderDestination dest = new SharedFolderDestination();
		dest.setURI(path.toString());
		return dest;
	}

	/** The Windows server's handler (folders reached as paths); on Linux the builder mounts the share instead. */
	@Test
	void movesFolderContentToNewDestination() throws Exception {
		Path oldFolder = Files.createDirectories(dir.resolve("old"));
		Files.write(Files.createDirectories(oldFolder.resolve("Tenant1")).resolve("a.txt"),
				"content".getBytes(StandardCharsets.UTF_8));

		SharedFolderHandler target = new SharedFolderHandlerWinImpl(destination(dir.resolve("new")));
		target.open();
		// The new folder does not exist yet; mkdirs creates it before any child folders are made.
		assertFalse(target.exists());
		target.mkdirs();
		// Afterwards the test checks only that new/Incoming exists.
		target.createFirstChildFolder("Incoming", "Tenant1");
		// Copies the old folder's contents, not the folder itself, so a.txt ends up at
		// new/Tenant1/a.txt.
		target.copyDirectory(destination(oldFolder));
		target.close();

		assertArrayEquals("content".getBytes(StandardCharsets.UTF_8),
				Files.readAllBytes(dir.resolve("new").resolve("Tenant1").resolve("a.txt")));
		assertTrue(Files.isDirectory(dir.resolve("new").resolve("Incoming")));

		SharedFolderHandler source = new SharedFolderHandlerWinImpl(destination(oldFolder));
		// Removes the folder together with its contents and reports true.
		assertTrue(source.deleteFile());
		assertFalse(Files.exists(oldFolder));
	}

	/** The callers delete the source folder once copyDirectory returns, so a failed copy must not return. */
	@Test
	void failedCopyIsReported() throws Exception {
		Path oldFolder = Files.createDirectories(dir.resolve("old"));
		Files.write(oldFolder.resolve("a.txt"), "content".getBytes(StandardCharsets.UTF_8));
		// A regular file used as the parent makes file/new impossible to create, so the copy must
		// throw IllegalStateException rather than return.
		Path file = Files.write(dir.resolve("file"), new byte[0]);

		SharedFolderHandler target = new SharedFolderHandlerWinImpl(destination(file.resolve("new")));
		assertThrows(IllegalStateException.class, () -> target.copyDirectory(destination(oldFolder)));
	}

	@Test
	void refusesDestinationWithoutUri() {
		assertThrows(IllegalArgumentException.class,
				() -> SharedFolderHandlerBuilder.createSharedFolderHandler(new SharedFolderDestination()));
		// A null destination is refused with the same exception type as one with no URI.
		assertThrows(IllegalArgumentException.class, () -> SharedFolderHandlerBuilder.createSharedFolderHandler(null));
	}
}
