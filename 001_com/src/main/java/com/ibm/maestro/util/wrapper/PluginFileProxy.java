/*
 * Maps the current request path to a cached plugin file path. The path is checked in order: its
 * extension must be an image or help type, it must contain no ".." segment, and it must have an
 * "/appmodel/" part. It is then split into a plugin id and an in-plugin path for PluginManager.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.wrapper.exception.InletClientException;

import java.io.FileNotFoundException;

import zero.core.context.GlobalContext;

public class PluginFileProxy extends SimpleProxy
{
	@Override
	public String getCachedFile() throws FileNotFoundException
	{
		String path=(String) GlobalContext.zget("/request/path");
		// Only image and help files may be served
		if(!isPluginFile(path)){
			throw new InletClientException(msgFormatter.getMessage("Storehouse.notAllowed", new Object[]{path}));
		}
		// For ".../appmodel/metadata/apptypes/foo/appmodel/x.png", SHPath becomes
		// "foo/appmodel/x.png".
		String SHPath=path.substring(path.indexOf("/appmodel/metadata/apptypes/")+"/appmodel/metadata/apptypes/".length());
		if(hasParentSegment(SHPath)){
			throw new InletClientException(msgFormatter.getMessage("Storehouse.notAllowed", new Object[]{path}));
		}
		if(SHPath.indexOf("/appmodel/")<0){
			throw new InletClientException(msgFormatter.getMessage("Storehouse.notAllowed", new Object[]{path}));
		}
		// In the example, pluginId is "foo" and pluginPath is "/appmodel/x.png".
		String pluginId=SHPath.substring(0,SHPath.indexOf("/appmodel/"));
		String pluginPath=SHPath.replaceFirst(pluginId, "");
		String cachePath=PluginManager.getCachedFile(pluginId, pluginPath);
		return cachePath;
	}

	private static boolean hasParentSegment(String value){
		// Splits on both slash and backslash, so "a\..\b" is caught as well as "a/../b".
		for(String segment:value.split("[/\\\\]")){
			if(segment.equals(".."))
				return true;
		}
		return false;
	}

	public boolean isPluginFile(String path){
		String[] imageFileSuffix={"png","gif","bmp","jpg","jpeg"};
		String[] helpFileSuffix={"html","htm"};

		// Lowercases the text after the last dot, so "Logo.PNG" matches "png". A path with no dot
		// compares the whole path.
		String fileType=path.substring(path.lastIndexOf(".")+1).toLowerCase();

		for(String suffix:imageFileSuffix){
			if(fileType.equals(suffix))
				return true;
		}
		for(String suffix:helpFileSuffix){
			if(fileType.equals(suffix))
				return true;
		}
		return false;
	}
}
