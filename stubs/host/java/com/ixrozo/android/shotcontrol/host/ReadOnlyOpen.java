/*
 * Stand-in for the phone's open(2) of a file for reading, under Robolectric: a shadow of
 * libcore.io.Linux that extends Robolectric's ShadowLinux (registered in robolectric.properties).
 * ShadowLinux opens for writing, and so creates the file, whenever the flags are anything but a
 * bare O_RDONLY; BitmapFactory.decodeFile adds O_CLOEXEC, so decoding a missing file left an empty
 * one behind (an empty thumbnail in the roll's cache, taken for a cached thumbnail of size 0). On a
 * phone a read-only open of a missing file fails with ENOENT and creates nothing.
 */
package com.ixrozo.android.shotcontrol.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ReadOnlyOpen extends ShadowLinux {

	@Implementation
	@Override
	protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
		if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY)
			return super.open(path, flags, mode);
		try {
			return new RandomAccessFile(path, "r").getFD();
		} catch (IOException e) {
			// Any failure comes out as ENOENT, where a real open reports its cause, such as EACCES
			// for an unreadable file.
			throw new ErrnoException("open", OsConstants.ENOENT, e);
		}
	}
}
