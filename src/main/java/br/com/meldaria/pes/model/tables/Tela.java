/*
 * Holds a name, resource ID and icon path, expanding icon x into /mge/assets/svg/x.svg.
 */
package br.com.meldaria.pes.model.tables;

public class Tela {
    public Tela(String name, String resourceID, String icon){
        this.name = name;
        this.resourceID = resourceID;
        this.icon = "/mge/assets/svg/"+icon+".svg";
    }

    public String name;
    public String resourceID;
    public String icon;
}
