// Stand-in replacement for Litematica's SchematicMetadata (stubs/): only what Architect calls.
package fi.dy.masa.litematica.schematic;

import fi.dy.masa.malilib.util.data.tag.CompoundData;

import net.minecraft.core.Vec3i;

import org.jspecify.annotations.Nullable;

/** The Metadata compound of a .litematic: name, author, counts, times, size and preview. */
public class SchematicMetadata {
    private String name = "?";
    private String author = "?";
    private String description = "";
    private int regionCount;
    private long totalVolume;
    private long totalBlocks;
    private long timeCreated;
    private long timeModified;
    private Vec3i enclosingSize = Vec3i.ZERO;
    /**
     * Nothing sets the preview here, so writeToData only emits a preview that came in through
     * readFromData. Litematica can also give a schematic a new preview image.
     */
    private int @Nullable [] previewImagePixelData;

    public String getName() { return name; }
    public String getAuthor() { return author; }
    public String getDescription() { return description; }
    public int getRegionCount() { return regionCount; }
    public long getTotalBlocks() { return totalBlocks; }
    public int @Nullable [] getPreviewImagePixelData() { return previewImagePixelData; }

    public void setName(String name) { this.name = name; }
    public void setAuthor(String author) { this.author = author; }
    public void setDescription(String description) { this.description = description; }
    public void setRegionCount(int regionCount) { this.regionCount = regionCount; }
    public void setTotalVolume(long totalVolume) { this.totalVolume = totalVolume; }
    public void setTotalBlocks(int totalBlocks) { this.totalBlocks = totalBlocks; }
    public void setTimeCreated(long time) { this.timeCreated = time; }
    public void setTimeModified(long time) { this.timeModified = time; }
    public void setEnclosingSize(Vec3i size) { this.enclosingSize = size; }

    public CompoundData writeToData() {
        CompoundData d = new CompoundData();
        d.putString("Name", name);
        d.putString("Author", author);
        d.putString("Description", description);
        d.putInt("RegionCount", regionCount);
        d.putInt("TotalVolume", (int) Math.min(Integer.MAX_VALUE, totalVolume));
        d.putInt("TotalBlocks", (int) Math.min(Integer.MAX_VALUE, totalBlocks));
        d.putLong("TimeCreated", timeCreated);
        d.putLong("TimeModified", timeModified);
        d.put("EnclosingSize", LitematicaSchematic.posData(enclosingSize));
        if (previewImagePixelData != null) d.putIntArray("PreviewImageData", previewImagePixelData);
        return d;
    }

    public void readFromData(CompoundData d) {
        name = orElse(d.getString("Name"), name);
        author = orElse(d.getString("Author"), author);
        description = orElse(d.getString("Description"), description);
        regionCount = d.getIntOr("RegionCount", 0);
        totalVolume = d.getLongOr("TotalVolume", 0);
        totalBlocks = d.getLongOr("TotalBlocks", 0);
        timeCreated = d.getLongOr("TimeCreated", 0);
        timeModified = d.getLongOr("TimeModified", 0);
        CompoundData size = d.getCompound("EnclosingSize");
        if (size != null) enclosingSize = LitematicaSchematic.readPos(size);
        previewImagePixelData = d.getIntArray("PreviewImageData");
    }

    private static String orElse(@Nullable String s, String fallback) {
        return s == null ? fallback : s;
    }
}
