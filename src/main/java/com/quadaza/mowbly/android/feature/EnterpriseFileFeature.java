package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFileServiceUtil;
import com.quadaza.mowbly.android.service.FileService;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.FilesPolicy;
import com.quadaza.mowbly.policy.FilesPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * The implementation of {@link FileFeature} that is used in Enterprise Mowbly.
 * 
 * This class also checks for the policy and enforcing the same for this feature.
 *
 */

/**
 * {@link FilesPolicy} is enforced differently for each method. 
 * For each method a policy request is created and then policy is enforced
 * 
 */
public class EnterpriseFileFeature extends FileFeature {

	/**
	 * Returns the {@link FileService} as per the enterprise specific implementation.
	 */
	protected FileService getFileService(String path, String options) {
		// Fetched once and then reused; path and options do not affect which service is returned.
		if (fileService == null)
			fileService = EnterpriseMowbly.getFileService();
		return fileService;
	}

	/**
	 * Returns the absolute file as per the enterprise specific implementation.
	 * @param path It could be a simple file name or a file options toString
	 * @param options File options
	 * @return Returns file from the options specified
	 */
	@Override
	protected File getAbsoluteFile(String path, JsonObject options) {
		// This writes "path" into the caller's options object, and the entry stays there after the
		// call.
		options.addProperty("path", path);
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		EnterprisePage page = (EnterprisePage) ((EnterpriseFeatureBinder) binder).getPage();
		return ((EnterpriseMowblyFileServiceUtil) 
				EnterpriseMowbly.getMowblyFileServiceUtil()).getFileForOptions(options, account, page);
	}

	/**
	 * Return the absolute path as per the enterprise specific 
	 * implementation from the passed file options
	 * 
	 * @param path
	 *            It could be a simple file name or some other path
	 * @param options
	 *            FileOptions
	 * @return Absolute path
	 */
	@Override
	protected String getAbsolutePath(String path, JsonObject options) {
		// Goes through getAbsoluteFile, so it also adds "path" to the given options.
		return getAbsoluteFile(path, options).getAbsolutePath();
	}
	
	/**
	 * Root lookup is checked as a read. The checkPolicy arguments are (isRead, isWrite, options).
	 */
	@Override
	@Method(
		args = {
			@Argument(name="path", type=String.class),
			@Argument(name="options", type=JsonObject.class)
		},
		async = true)
	public Response getRootDirectory(String path, JsonObject options) {
		try {
			checkPolicy(true, false, options);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.getRootDirectory(path, options);
	}

	/**
	 * The script argument is named "path" even though the Java parameter is dirPath; the
	 * annotation name is what callers pass.
	 */
	@Override
	@Method(
			args = {
				@Argument(name="path", type=String.class),
				@Argument(name="options", type=JsonObject.class)
			},
			async = true
			)
	public Response testDirExists(String dirPath, JsonObject options) {
		try {
			checkPolicy(true, false, options);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.testDirExists(dirPath, options);
	}

	@Override
	@Method(
			args = {
				@Argument(name="path", type=String.class),
				@Argument(name="options", type=JsonObject.class)
			},
			async = true
			)
	public Response testFileExists(String filePath, JsonObject options) {
		try {
			checkPolicy(true, false, options);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.testFileExists(filePath, options);
	}

	@Override
	@Method(
		args = {
			@Argument(name="path", type=String.class),
			@Argument(name="options", type=JsonObject.class)
		},
		async = true)
	public Response getDirectory(String dirPath, JsonObject options) {
		try {
			checkPolicy(true, false, options);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.getDirectory(dirPath, options);
	}

	@Override
	@Method(
		args = {
			@Argument(name="path", type=String.class),
			@Argument(name="options", type=JsonObject.class)
		},
		async = true)
	public Response getFile(String filePath, JsonObject options) {
		try {
			checkPolicy(true, false, options);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.getFile(filePath, options);
	}

	@Override
	@Method(
		args = {
			@Argument(name="path", type=String.class),
			@Argument(name="options", type=JsonObject.class)
		},
		async = true)
	public Response deleteDirectory(String dirPath, JsonObject options) {
		try {
			// Deleting is checked as a write; this request carries no separate delete flag.
			checkPolicy(false, true, options);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.deleteDirectory(dirPath, options);
	}

	@Override
	@Method(
		args = {
			@Argument(name="path", type=String.class),
			@Argument(name="options", type=JsonObject.class)
		},
		async = true)
	public Response deleteFile(String filePath, JsonObject options) {
		try {
			checkPolicy(false, true, options);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.deleteFile(filePath, options);
	}

	/**
	 * Reads a file.
	 * 
	 * @param filePath FilePath
	 * @param options FileOptions
	 * @return {@link Response}
	 */
	@Override
	@SuppressWarnings("unused")
	@Method(
			args = {
				@Argument(name="path", type=String.class),
				@Argument(name="options", type=JsonObject.class)
			},
			async = true
	)
	public Response read(String filePath, JsonObject options) {
		try {
			checkPolicy(true, false, options);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.read(filePath, options);
	}

	@Override
	@SuppressWarnings("unused")
	@Method(
		args = {
			@Argument(name="path", type=String.class),
			@Argument(name="options", type=JsonObject.class)
		},
		async = true
	)
	public Response readData(String filePath, JsonObject options) {
		try {
			checkPolicy(true, false, options);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.readData(filePath, options);
	}

	@Override
	@SuppressWarnings("unused")
	@Method(
		args = {
			@Argument(name="path", type=String.class),
			@Argument(name="fileContent", type=String.class),
			@Argument(name="mode", type=boolean.class),
			@Argument(name="options", type=JsonObject.class)
		},
		async = true)
	public Response write(String filePath, String fileContent,
			boolean mode, JsonObject fileOptions) {
		try {
			// Checked as a write whatever the mode flag, using the options passed as fileOptions.
			checkPolicy(false, true, fileOptions);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.write(filePath, fileContent, mode, fileOptions);
	}
	
	@Override
	@SuppressWarnings("unused")
	@Method(
		args = {
			@Argument(name="path", type=String.class),
			@Argument(name="fileContent", type=String.class),
			@Argument(name="mode", type=boolean.class),
			@Argument(name="options", type=JsonObject.class)
		},
		async = true)
	public Response writeData(String filePath, String fileContent,
			boolean mode, JsonObject fileOptions) {
		try {
			checkPolicy(false, true, fileOptions);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.writeData(filePath, fileContent, mode, fileOptions);
	}
	
	/**
	 * Retrieves file details from path specified, and sends a JSONObject of those file details
	 * @param path
	 * @param options
	 * @return {@link Response}
	 */
	@Override
	@Method(
		args = {
			@Argument(name="path",type=String.class),
			@Argument(name="options",type=JsonObject.class)
		},
		async = true)
	public Response getFilesJSONString(String path,JsonObject options){
		// Listing file details is checked as a read.
		try {
			checkPolicy(true, false, options);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.getFilesJSONString(path, options);
	}
	
	
	/**
	 * Policy Enforcement on each method of File, one read and write.
	 * @param options FileOptions
	 * @param isRead flag for read operations
	 * @param isWrite Flag for Write operations
	 * @throws PolicyViolationException
	 */
	private void checkPolicy(boolean isRead, boolean isWrite, JsonObject options) throws PolicyViolationException {
		// Runs before every operation in this class. With no pack or no policy, nothing is
		// measured and the operation proceeds.
		final Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
		if(pack != null) {
			if (pack.getPolicy() != null) {

				UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();

				// The measured directory is resolved from the options, with the active account and
				// pack set on it.
				final File dir = ((EnterpriseMowblyFileServiceUtil) 
						EnterpriseMowbly.getMowblyFileServiceUtil())
							.fromFileOptions(options).setAccount(account)
							.setPack(pack).getAbsoluteFile();

				// A missing "storageType" defaults to 0, internal storage. "level" has no default
				// and must be present in the options.
				int storageType = 0;
				if (options.get("storageType") != null)
					storageType = options.get("storageType").getAsInt();
				int level = options.get("level").getAsInt();
				
				// storage type 2 is cache storage, 0 is internal storage; level 2 is not counted
				final long cacheStorageSizeUsed = (storageType == 2 && level != 2)
						? getFileService().folderSize(dir) : 0;
				// At most one of the two sizes is non-zero. For storageType 2 with level 1, the
				// cache size is the folder size of dir and the internal size is 0. For level 2,
				// both are 0.
				final long internalStorageSizeUsed = (storageType == 0 && level != 2)
						? getFileService().folderSize(dir) : 0;
				final int storageTypeFinal = storageType;

				final FilesPolicy policy = pack.getPolicy().getFilesPolicy();
				// Final copies let the anonymous request capture the flags.
				final boolean finalIsRead = isRead;
				final boolean finalIsWrite = isWrite;
				try {
					policy.enforce(new FilesPolicyRequest() {
						@Override
						public long getCacheStorageSizeUsed() {
							return cacheStorageSizeUsed;
						}
						@Override
						public long getInternalStorageSizeUsed() {
							return internalStorageSizeUsed;
						}
						@Override
						public int getStorageType() {
							return storageTypeFinal;
						}
						@Override
						public boolean isReadRequest() {
							return finalIsRead;
						}
						@Override
						public boolean isWriteRequest() {
							return finalIsWrite;
						}
					});
				} catch (PolicyViolationException e) {
					// The handler is told before rethrowing; every public method then returns null
					// without calling super.
					EnterpriseMowbly.getPolicyStore().
						getPolicyViolationHandler().handle(account, pack, policy, e);
					throw e;
				}
			}
		}
	}
}
