/*
 * Holds static helpers for saving the config, where errors are only printed, and for a per-player
 * verification record. The record is an empty file named after the player, and only its existence
 * is checked.
 */
package li.ilouis.verifizierung;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

public class Setup {
	
	public static void saveConfig(YamlConfiguration cfg, File file){
		try{
			cfg.save(file);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public static boolean isAuthentifiziert(String name){
		File file = new File("plugins/TeamSpeak/Verifiziert/", name + ".yml");
		if(file.exists())
		return true;
		else
		return false;
	}
	public static void setAuthentifiziert(String name) throws Exception{
		File file = new File("plugins/TeamSpeak/Verifiziert/", name + ".yml");
		if(!file.exists()){
			// The folder is created on first use, and an existing file is left alone, so repeat
			// calls change nothing.
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
	}
}
