/*
 * Takes an uploaded zip from a multipart request, extracts it into a new temp directory, and
 * builds the model from its appmodel.json, adding the "tooling" section of appmodel_layout.json
 * when that file is present. The extracted files are kept as a map from base file name to full
 * path, which specificHandle hands to AppModelAttributeHandler so the model's file attributes can
 * be resolved before saving. unzipStream refuses any entry whose path would fall outside the
 * target directory.
 */
package com.ibm.maestro.rest;

import com.ibm.maestro.appmodel.model.ModelHelper;
import com.ibm.maestro.util.FileUtil;
import com.ibm.maestro.util.constants.Constants;
import com.ibm.maestro.util.wrapper.AppModelAttributeHandler;
import com.ibm.maestro.util.wrapper.AppModelManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;

public class MultiPartPersister extends AbstractPersister {
	private static final String CLASS_NAME = MultiPartPersister.class
			.getCanonicalName();
	 /**
	  * Must keep no initializer: initialize runs from the superclass constructor before this
	  * class's field initializers, and an initializer would overwrite the map it sets.
	  */
	 Map<String, String> fileNamePathPair;
	public Map<String, String> getFileNamePathPair() {
		return fileNamePathPair;
	}

	public void setFileNamePathPair(Map<String, String> fileNamePathPair) {
		this.fileNamePathPair = fileNamePathPair;
	}

	public MultiPartPersister() {
	}

	@Override
	public Map<String, Object> specificHandle() throws ConnectionException, IOException {

		AppModelAttributeHandler appAttHanlder = new AppModelAttributeHandler();
		appAttHanlder.setNamePathPair(fileNamePathPair);
		appAttHanlder.setAppId(appModelId);
		
		@SuppressWarnings("unchecked")
		Map<String, Object> jsonInstance = getJsonInstance();

		ModelHelper.instance.scanFileAttributes(jsonInstance, appAttHanlder);

		// Only the raw app_type parameter decides here, so an app_type inside the model does not
		// make this a template save, unlike in JsonPersister.
		String saveTypeFlag = (String) GlobalContext.zget("/request/params/app_type");

		if ("template".equals(saveTypeFlag)) {
			applicationJson = AppModelManager.saveAsTemplate(appModelId, jsonInstance,
					metadataMap);
		} else {
			applicationJson = AppModelManager.save(appModelId, jsonInstance, metadataMap);
		}

		return applicationJson;
	}

	protected InputStream getInputStream() {
		String METHODNAME = "getInputStream";
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>[]> uploadedFiles = (Map<String, Map<String, String>[]>) GlobalContext
				.zget("/request/files");
		// Only the first file uploaded under this part name is read; with no such part the result
		// is null.
		Map<String, String>[] appzip = uploadedFiles
				.get(Constants.MUL_PART_ZIP_FILE_APP);
		InputStream zipfileStream = null;
		if (appzip != null) {
			String zipfilepathUpload = appzip[0]
					.get(Constants.MUL_PART_FILE_PATH);

			FileInputStream fis;
			try {
				fis = new FileInputStream(zipfilepathUpload);
				zipfileStream = fis;
			} catch (FileNotFoundException e) {

				setErrorInfo(500,
						msgFormatter.getMessage("InternalServerErr"), CLASS_NAME, METHODNAME,e);

			}

		}
		return zipfileStream;
	}

	@Override
	protected void initialize() {

		final String METHODNAME = "initialize";

		try {
			File tempDir = FileUtil.createTempDirectory();
			String jsonFilePath = null;
			String toolingInformFilePath = null;
			List<String> fileNames = unzipStream(getInputStream(),
					tempDir.getAbsolutePath());
			for (String aFileName : fileNames) {
				// Matches by substring anywhere in the entry path, so "dir/appmodel.json" counts;
				// if several entries match, the last one in zip order is used.
				if (aFileName.indexOf("appmodel.json") != -1) {
					jsonFilePath = tempDir.getAbsolutePath() + File.separator
							+ aFileName;
				} 
				if (aFileName.indexOf("appmodel_layout.json") != -1) {
					toolingInformFilePath = tempDir.getAbsolutePath() + File.separator
							+ aFileName;
				}
			}

			// A zip without appmodel.json records 412, and nothing is saved later since
			// errorEncountered is now set.
			if (jsonFilePath == null) {

				setErrorInfo(412, msgFormatter.getMessage("Persister.invalidUserInput.zip"),
						CLASS_NAME, METHODNAME,null);

				return;
			}

			// convertStreamToString closes this stream itself, also on failure.
			FileInputStream fis = new FileInputStream(jsonFilePath);
			// validate user input against XSS
			String jsonString = convertStreamToString(fis);

			if (xssAttackPotential(jsonString)) {

				return;
			}
			
			Map<String, Object> content = parseApplicationModel(jsonString, true);
			
			if(content ==null){
				return;
			}
			
			if (toolingInformFilePath != null) {
				FileInputStream toolingfis = new FileInputStream(
						toolingInformFilePath);
				String jsonToolingString = convertStreamToString(toolingfis);
				
				// validate user input against XSS
				if (xssAttackPotential(jsonToolingString)) {
					return;
				}
				
				// The layout file is parsed without validation, and only its "tooling" key is
				// copied into the model.
				Map<String, Object> contentTooling = parseApplicationModel(jsonToolingString, false);

				content.put("tooling", contentTooling.get("tooling"));
			}

			setJsonInstance(content);

			Map<String, String> fileNamePathPair = new HashMap<String, String>();
			for (int i = 0; i < fileNames.size(); i++) {

				// Keys are base names after the last '/', so "a/x.png" and "b/x.png" both map to
				// "x.png" and the later entry wins.
				fileNamePathPair.put(fileNames.get(i).substring(fileNames.get(i).lastIndexOf("/") + 1),
						tempDir.getAbsolutePath() + File.separator
								+ fileNames.get(i));
			}
			setFileNamePathPair(fileNamePathPair);

		} catch (FileNotFoundException e) {

			setErrorInfo(500,
					msgFormatter.getMessage("InternalServerErr"),
					CLASS_NAME, METHODNAME,e);

		} catch (IOException e) {

			setErrorInfo(412,
					msgFormatter.getMessage("Persister.invalidUserInput.zip"),
					CLASS_NAME, METHODNAME,e);

		} catch (Exception e) {
			setErrorInfo(500,
					msgFormatter.getMessage("InternalServerErr"),
					CLASS_NAME, METHODNAME,e);

		}

	}

	/**
	 * Returns the names of file entries in zip order, relative to the output directory; directory
	 * entries are created but not listed.
	 */
	public static List<String> unzipStream(InputStream is, String OutputDirPath)
			throws IOException {
		ZipInputStream zis = new ZipInputStream(is);
		try {

		FileOutputStream fos = null;
		ZipEntry entry;
		byte[] buffer = new byte[2048];

		List<String> namePathMap = new ArrayList<String>();
		String outputDirCanonical = new File(OutputDirPath).getCanonicalPath();
		while ((entry = zis.getNextEntry()) != null) {
			try {
				File file = new File(OutputDirPath, entry.getName());
				// reject entries that would be written outside the output directory
				String entryCanonical = file.getCanonicalPath();
				// Canonical paths resolve ".." and links, so an entry like "../x" fails the prefix
				// test; the separator is appended so a sibling such as "/tmp/out2" does not pass
				// as inside "/tmp/out".
				if (!entryCanonical.equals(outputDirCanonical)
						&& !entryCanonical.startsWith(outputDirCanonical + File.separator)) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					FileUtil.mkdirs(file);
				} else {
					namePathMap.add(entry.getName());

					FileUtil.mkdirs(file.getParentFile());
					fos = new FileOutputStream(file);
					int size;
					// Each read stops at the end of the current entry, not of the whole zip.
					while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
						fos.write(buffer, 0, size);

					}

					fos.flush();
				}
			} finally {
				if (fos != null) {
					fos.close();

				}
			}
		}

		return namePathMap;
		} finally {
			// Closing the zip stream also closes the stream passed in, so callers need not close
			// it.
			zis.close();
		}
	}

}
