// Writes the Quran assets that Ayat.whole and MushafData.load read, from the npm packages
// quran-json (Uthmani text, Arabic surah names) and quran-meta (Hafs pages, juz, quarters, sajdas).
import { readFileSync, writeFileSync, mkdirSync } from "node:fs";
import { createRequire } from "node:module";
import * as hafs from "quran-meta/hafs";

const out = process.argv[2];
mkdirSync(out, { recursive: true });
const surahs = JSON.parse(readFileSync(createRequire(import.meta.url).resolve("quran-json/dist/quran.json"), "utf8"));

// 114 name lines, then surah|ayah|juz|text; ayah ids run 1..6236 in this order
const lines = surahs.map(s => s.name);
const sajda = [];
let id = 0;
for (const s of surahs) for (const v of s.verses) {
    const meta = hafs.getAyahMeta(++id);
    lines.push(`${s.id}|${v.id}|${meta.juz}|${v.text}`);
    if (meta.isSajdahAyah) sajda.push(id - 1);
}
const firsts = (n, meta) => Array.from({ length: n }, (_, i) => meta(i + 1).firstAyahId - 1).join("\n") + "\n";
writeFileSync(`${out}/quran.txt`, lines.join("\n") + "\n");
writeFileSync(`${out}/pages.txt`, firsts(604, hafs.getPageMeta));
writeFileSync(`${out}/quarters.txt`, firsts(240, hafs.getRubAlHizbMeta));
writeFileSync(`${out}/sajda.txt`, sajda.join(",") + "\n");
