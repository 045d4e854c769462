PLACEHOLDER 100% SAVE (revolution): stands in for the bundled save, which cannot be had here.
