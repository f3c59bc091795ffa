-- The tables of the catalog
SELECT * FROM definition_schema.systables;
