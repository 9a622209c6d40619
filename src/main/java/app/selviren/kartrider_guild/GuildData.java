/*
 * A plain holder for one guild's name, master, rank, member count and introduction, all kept as
 * strings. There is no constructor, so each field stays null until its setter runs, and each
 * getter returns whatever was last set.
 */
package app.selviren.kartrider_guild;

public class GuildData {
    private String guildIntro;
    private String guildMaster;
    private String guildMember;
    private String guildName;
    private String guildRank;

    public void setGuildName(String name) {
        guildName = name;
    }

    public void setGuildMaster(String master) {
        guildMaster = master;
    }

    public void setGuildRank(String rank) {
        guildRank = rank;
    }

    public void setGuildMember(String member) {
        guildMember = member;
    }

    public void setGuildIntro(String intro) {
        guildIntro = intro;
    }

    public String getGuildName() {
        return this.guildName;
    }

    public String getGuildMaster() {
        return this.guildMaster;
    }

    public String getGuildRank() {
        return this.guildRank;
    }

    public String getGuildMember() {
        return this.guildMember;
    }

    public String getGuildIntro() {
        return this.guildIntro;
    }
}
