/*
 * Answers page file calls from a path plus file options. getAbsoluteFile writes the path into the
 * options object and asks the file service util for the matching File, and each method then tests,
 * creates, deletes, lists, reads or writes that file. Reads, writes and directory deletion go
 * through a FileService, fetched lazily from Mowbly and kept in a field, while existence checks,
 * creation and listing use java.io.File directly. Every method answers a Response carrying the
 * value, or code 0 with a message when the operation fails or throws an IOException.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.service.FileService;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

/**
 * Files in the documents storage. Paths resolve against the file options: storageType (0 internal,
 * 1 external, 2 cache) and level.
 */
public class FileFeature extends BaseFeature
{
	public static final String NAME = "file";

	/**
	 * Filled on first use by getFileService and reused afterwards.
	 */
	protected FileService fileService;

	public FileFeature()
	{
		super(NAME);
	}

	protected FileService getFileService()
	{
		return getFileService(null, null);
	}

	protected FileService getFileService(String path, String options)
	{
		// The path and options arguments are not used here; every call returns the one cached
		// service.
		if (fileService == null)
			fileService = Mowbly.getFileService();
		return fileService;
	}

	protected File getAbsoluteFile(String path, JsonObject options)
	{
		// Writes into the caller's options object, replacing any "path" it already held.
		options.addProperty("path", path);
		return Mowbly.getMowblyFileServiceUtil().getFileForOptions(options);
	}

	protected String getAbsolutePath(String path, JsonObject options)
	{
		return getAbsoluteFile(path, options).getAbsolutePath();
	}

	/** Answers the absolute path of the directory, created if missing. */
	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response getRootDirectory(String path, JsonObject options)
	{
		return directory(path, options);
	}

	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response testDirExists(String dirPath, JsonObject options)
	{
		// isDirectory is false both for a missing path and for a regular file.
		return result(getAbsoluteFile(dirPath, options).isDirectory());
	}

	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response testFileExists(String filePath, JsonObject options)
	{
		return result(getAbsoluteFile(filePath, options).isFile());
	}

	/** Answers the absolute path of the directory, created if missing. */
	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response getDirectory(String dirPath, JsonObject options)
	{
		return directory(dirPath, options);
	}

	private Response directory(String dirPath, JsonObject options)
	{
		File dir = getAbsoluteFile(dirPath, options);
		// mkdirs returns false when the directory already exists, so success is judged by
		// isDirectory afterwards, and an existing directory counts as success.
		dir.mkdirs();
		return dir.isDirectory() ? result(dir.getAbsolutePath()) : error("Could not create directory " + dirPath);
	}

	/** Answers the absolute path of the file, created empty if missing. */
	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response getFile(String filePath, JsonObject options)
	{
		File file = getAbsoluteFile(filePath, options);
		try
		{
			// createNewFile leaves an existing file untouched, so its contents are kept and its
			// path is still answered.
			file.getParentFile().mkdirs();
			file.createNewFile();
			return result(file.getAbsolutePath());
		}
		catch (IOException e)
		{
			return error(e.getMessage());
		}
	}

	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response deleteDirectory(String dirPath, JsonObject options)
	{
		File dir = getAbsoluteFile(dirPath, options);
		// If the path is not a directory, the file service is never asked to delete it.
		return dir.isDirectory() && getFileService().delete(dir) ? result(true) : error("Could not delete directory " + dirPath);
	}

	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response deleteFile(String filePath, JsonObject options)
	{
		File file = getAbsoluteFile(filePath, options);
		// Only regular files pass the check, so a directory at this path gives the error.
		return file.isFile() && file.delete() ? result(true) : error("Could not delete file " + filePath);
	}

	/** Answers the text of the file. */
	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response read(String filePath, JsonObject options)
	{
		try
		{
			// Any IOException from the file service is answered as code 0 with its message.
			return result(getFileService().read(getAbsolutePath(filePath, options)));
		}
		catch (IOException e)
		{
			return error(e.getMessage());
		}
	}

	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response readData(String filePath, JsonObject options)
	{
		try
		{
			return result(getFileService().readData(getAbsolutePath(filePath, options)));
		}
		catch (IOException e)
		{
			return error(e.getMessage());
		}
	}

	/** Writes the text, appending when mode is true. */
	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "fileContent", type = String.class),
			@Argument(name = "mode", type = boolean.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response write(String filePath, String fileContent, boolean mode, JsonObject fileOptions)
	{
		try
		{
			File file = getAbsoluteFile(filePath, fileOptions);
			file.getParentFile().mkdirs();
			// The parent directories are made first so that a write to a new path can succeed; the
			// answer is whatever the file service returns.
			return result(getFileService().write(file.getAbsolutePath(), fileContent, mode));
		}
		catch (IOException e)
		{
			return error(e.getMessage());
		}
	}

	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "fileContent", type = String.class),
			@Argument(name = "mode", type = boolean.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response writeData(String filePath, String fileContent, boolean mode, JsonObject fileOptions)
	{
		try
		{
			File file = getAbsoluteFile(filePath, fileOptions);
			file.getParentFile().mkdirs();
			return result(getFileService().writeData(file.getAbsolutePath(), fileContent, mode));
		}
		catch (IOException e)
		{
			return error(e.getMessage());
		}
	}

	/** Answers the entries of the directory: [{name, path, isDirectory, size, lastModified}]. */
	@Method(args = { @Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response getFilesJSONString(String path, JsonObject options)
	{
		// listFiles returns null for a missing path, a regular file or an I/O error, and all three
		// get the same error.
		File[] files = getAbsoluteFile(path, options).listFiles();
		if (files == null)
		{
			return error("Not a directory " + path);
		}
		JsonArray list = new JsonArray();
		for (File f : files)
		{
			JsonObject o = new JsonObject();
			o.addProperty("name", f.getName());
			o.addProperty("path", f.getAbsolutePath());
			o.addProperty("isDirectory", f.isDirectory());
			o.addProperty("size", f.length());
			// lastModified is in milliseconds since the epoch, and is 0 when unknown.
			o.addProperty("lastModified", f.lastModified());
			list.add(o);
		}
		return result(list);
	}

	private static Response result(Object result)
	{
		Response response = new Response();
		response.setResult(result);
		return response;
	}

	/**
	 * Code 0 marks an error, the same convention the binder uses for its own failures.
	 */
	private static Response error(String message)
	{
		Response response = new Response();
		response.setCode(0);
		response.setError(message);
		return response;
	}
}
