package dk.solmevia.world.structures;

import dk.solmevia.world.Palettes;

import java.util.List;
import java.util.Map;

/**
 * A detected structure: bounding box, block counts, material histogram,
 * style, door and window counts, and tags.
 */
public record Structure(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ,
                        int blocks, int significant, int footprint,
                        Map<String, Integer> materials, Palettes.Style style,
                        int doors, int windows, List<String> tags) {}
