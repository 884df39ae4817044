package dk.solmevia.map;

/**
 * One numbered area mark on the build map: slot {@code n} and an inclusive block box in
 * build-local absolute coordinates, with each min at most its max.
 */
public record MapMark(int n, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
